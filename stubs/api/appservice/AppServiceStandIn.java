/*
 * Stand-in for the app's account service (https://api.videoapp.example/download/services/app.htm),
 * which can't be had here: a small HTTPS server on this machine that does its work. Its certificate
 * for api.videoapp.example is made with the JDK's keytool when it starts. useAsProxy points this JVM
 * at it: the stand-in is the HTTPS proxy (https.proxyHost and https.proxyPort), which tunnels each
 * CONNECT to its server, and the JVM's default HTTPS socket factory trusts that certificate.
 * action=register stores the email with its password, which arrives URL-encoded; action=reset looks
 * the email up and mails its password, by writing the mail to standard output. Every answer is a
 * JSON object with an errorcode (0 for success) and a message.
 */
package appservice;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AppServiceStandIn {
    private static final String HOST = "api.videoapp.example";
    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final ServerSocket proxy;
    /** One certificate serves every stand-in that this JVM starts. */
    private static SSLContext tls;

    public AppServiceStandIn() throws Exception {
        if (tls == null) {
            tls = tlsWithNewCertificate();
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/download/services/app.htm", this::handle);
        server.start();
        proxy = new ServerSocket(0, 50, server.getAddress().getAddress());
        Thread accept = new Thread(this::acceptTunnels, "stand-in proxy");
        accept.setDaemon(true);
        accept.start();
    }

    /** Makes this JVM reach the service through the stand-in and trust its certificate. */
    public void useAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    public String registeredPassword(String email) {
        return passwords.get(email);
    }

    private static SSLContext tlsWithNewCertificate() throws Exception {
        File store = File.createTempFile("stand-in", ".p12");
        store.delete();
        store.deleteOnExit();
        String password = new String(STORE_PASSWORD);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, STORE_PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /** Answers each CONNECT with 200 and then carries the bytes both ways to the HTTPS server. */
    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                    int b = in.read();
                    if (b < 0) {
                        throw new IOException("tunnel request ended early");
                    }
                    head.write(b);
                }
                if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT " + HOST + ":443 ")) {
                    client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    client.close();
                    continue;
                }
                Socket upstream = new Socket(server.getAddress().getAddress(), server.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                pipe(in, upstream);
                pipe(upstream.getInputStream(), client);
            } catch (IOException e) {
                if (!proxy.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void pipe(InputStream from, Socket to) {
        Thread copy = new Thread(() -> {
            try (Socket target = to) {
                from.transferTo(target.getOutputStream());
            } catch (IOException ignored) {
                // the other side closed the tunnel
            }
        }, "stand-in tunnel");
        copy.setDaemon(true);
        copy.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String action = String.valueOf(query.get("action"));
        String email = query.get("email");
        int errorcode = 0;
        String message;
        if (email == null || email.isEmpty()) {
            errorcode = 1;
            message = "An email is required";
        } else if (action.equals("register") && query.get("password") != null) {
            passwords.put(email, URLDecoder.decode(query.get("password"), StandardCharsets.UTF_8));
            message = "Registered " + email;
        } else if (action.equals("reset") && passwords.containsKey(email)) {
            System.out.println("To: " + email + "\nSubject: Your password\n\nYour password is "
                    + passwords.get(email) + "\n");
            message = "Your password was sent to " + email;
        } else if (action.equals("reset")) {
            errorcode = 2;
            message = email + " is not registered";
        } else {
            errorcode = 3;
            message = "Unknown action " + action;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errorcode", errorcode);
        answer.put("message", message);
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
