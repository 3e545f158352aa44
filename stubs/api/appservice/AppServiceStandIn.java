/*
 * Stand-in for the app's account service (http://api.videoapp.example/download/services/app.htm),
 * which can't be had here: a small HTTP server on this machine that does its work. The app reaches
 * it as its HTTP proxy (the JVM's http.proxyHost and http.proxyPort), so each request line holds
 * the whole URL. action=register stores the email with its password, which arrives URL-encoded;
 * action=reset looks the email up and mails its password, by writing the mail to standard output.
 * Every answer is a JSON object with an errorcode (0 for success) and a message.
 */
package appservice;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppServiceStandIn {
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final HttpServer server;

    public AppServiceStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/download/services/app.htm", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String registeredPassword(String email) {
        return passwords.get(email);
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
