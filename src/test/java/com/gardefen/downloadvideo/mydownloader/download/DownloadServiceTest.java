/*
 * Runs downloads end to end against the local server. put hands a video URL to the browser's
 * download listener and accepts its dialog, and deliverServiceIntents passes the resulting service
 * intents to one DownloadService. The checks read both the Video Manager rows and the database
 * rows. The chunks semaphore is shared by the test thread and the server's handler threads, so
 * each release lets one half of some response out and a test decides how far each download gets.
 * The service field lasts one test, so all of that test's intents reach the same instance.
 */
package com.gardefen.downloadvideo.mydownloader.download;

import static com.gardefen.downloadvideo.mydownloader.Screens.await;
import static com.gardefen.downloadvideo.mydownloader.Screens.clickLatestDialog;
import static com.gardefen.downloadvideo.mydownloader.Screens.dialogText;
import static com.gardefen.downloadvideo.mydownloader.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.AppController;
import com.gardefen.downloadvideo.mydownloader.MainActivityTest;
import com.gardefen.downloadvideo.mydownloader.Screens;
import com.gardefen.downloadvideo.mydownloader.VideoManagerActivity;
import com.gardefen.downloadvideo.mydownloader.model.ItemDownload;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Downloads from an HTTP server on this machine that sends each 1.5 MB video in two halves, each
 * half once the test releases a permit of chunks. A video named "dropped" comes without a length,
 * and its connection drops after the first half.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * 1536 * 1024 = 1,572,864 bytes, which the app shows as 1.5MB. Each half is 786,432 bytes,
     * about 0.75MB, which the pattern 0.[0-9]MB accepts however it is rounded.
     */
    static final int SIZE = 1536 * 1024;

    HttpServer server;
    /**
     * Starts with no permits, so no body byte goes out until a release. Permits serve all
     * connections, so with several downloads a release goes to whichever handler takes it first.
     */
    final Semaphore chunks = new Semaphore(0);
    DownloadService service;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean drop = exchange.getRequestURI().getPath().equals("/dropped.mp4");
            // A length of 0 makes this server send the body chunked, without Content-Length, so
            // the dropped video has no declared size.
            exchange.sendResponseHeaders(200, drop ? 0 : SIZE);
            OutputStream out = exchange.getResponseBody();
            for (int half = 0; half < 2; half++) {
                chunks.acquireUninterruptibly();
                out.write(new byte[SIZE / 2]);
                out.flush();
                if (drop) {
                    // Ends the exchange after one half and before close, so the client never
                    // receives the rest.
                    throw new IOException("connection dropped");
                }
            }
            out.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releases more permits than any test needs (five videos at two halves make ten), so no
        // handler stays blocked in acquire when the server stops.
        chunks.release(100);
        server.stop(0);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + ".mp4";
    }

    /** Confirms a video in the browser, as a user does, and hands what it starts to the service. */
    void put(String name) {
        // Starts a fresh MainActivity on each call and calls its WebView's download listener as a
        // page would, with type video/mp4 and SIZE as the length. The positive button then accepts
        // the dialog this raises.
        shadowOf(MainActivityTest.webView(MainActivityTest.start())).getDownloadListener().onDownloadStart(url(name), "", null, "video/mp4", SIZE);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        deliverServiceIntents();
    }

    void deliverServiceIntents() {
        Intent intent;
        // Robolectric only records startService calls, so the loop drains each recorded intent and
        // delivers it by hand.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The service is created once per test, so later intents reach the running instance
            // instead of causing a second onCreate.
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
        idle();
    }

    public static VideoManagerActivity openManager() {
        return Robolectric.buildActivity(VideoManagerActivity.class).setup().get();
    }

    static View row(VideoManagerActivity manager, int position) {
        return Screens.row((ListView) manager.findViewById(R.id.list_video), position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String status(VideoManagerActivity manager, int position) {
        return text(row(manager, position), R.id.item_clip_local_status_title);
    }

    /**
     * In these tests the rows come back in put order, so index 3 in the second test is v5 once v4
     * is gone.
     */
    static List<ItemDownload> rows() {
        return AppController.getInstance().getDBConnect().getAllItemDownloads();
    }

    static void assertNoSuccessBroadcast() {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse(DownloadService.ACTION_SUCCESS_DOWNLOAD.equals(sent.getAction()));
        }
    }

    @Test
    public void downloadRunsFromPutToFinishedRow() throws Exception {
        put("first");
        VideoManagerActivity manager = openManager();
        assertEquals("Downloading", status(manager, 0));

        View row = row(manager, 0);
        chunks.release();
        await(() -> !text(row, R.id.item_clip_local_progress_title).isEmpty());
        assertTrue(text(row, R.id.item_clip_local_progress_title).matches("0\\.[0-9]MB/1\\.5MB"));
        assertTrue(((ProgressBar) row.findViewById(R.id.item_clip_local_downloadprogress)).getProgress() > 0);

        chunks.release();
        // Progress 2 is the finished state these tests wait for. The stored size is in megabytes:
        // 1,572,864 / 1,048,576 = 1.5.
        await(() -> rows().get(0).getProgress() == 2);
        assertEquals(1.5f, rows().get(0).getSize(), 0.001f);
        assertEquals(SIZE, new File(rows().get(0).getPath()).length());
        assertEquals("1.5MB - public", status(manager, 0));
    }

    @Test
    public void atMostThreeRunAtOnceAndAWaitingCancelFreesNoSlot() throws Exception {
        for (String name : new String[]{"v1", "v2", "v3", "v4"}) {
            put(name);
        }
        VideoManagerActivity manager = openManager();
        // Positions 0 to 2 run while the fourth waits, so at most three run at once.
        assertEquals("Downloading", status(manager, 2));
        assertEquals("Wait", status(manager, 3));

        // delete the waiting v4 in the list: the next one must wait as well
        row(manager, 3).findViewById(R.id.item_clip_local_option).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        deliverServiceIntents();
        put("v5");
        manager = openManager();
        // v5 still waits after the waiting v4 is deleted, since a queued item held none of the
        // three running slots.
        assertEquals("Wait", status(manager, 3));

        chunks.release(100);
        await(() -> rows().get(3).getProgress() == 2);
        assertEquals("1.5MB - public", status(manager, 3));
    }

    @Test
    public void aVideoWhoseNameIsTakenGetsItsOwnFile() throws Exception {
        put("clip");
        chunks.release(2);
        await(() -> rows().get(0).getProgress() == 2);
        // This has the same file name as the first, clip.mp4, under another path. The second must
        // get its own file and leave the first with all SIZE bytes.
        put("again/clip");
        chunks.release(2);
        await(() -> rows().get(1).getProgress() == 2);
        assertFalse(rows().get(0).getPath().equals(rows().get(1).getPath()));
        assertEquals(SIZE, new File(rows().get(0).getPath()).length());
    }

    @Test
    public void secondPutOfTheSameUrlIsRefused() {
        put("same");
        put("same");
        assertEquals("This video was Downloaded!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows().size());
    }

    @Test
    public void deletingADownloadingRowCancelsItsTask() throws Exception {
        put("cancelled");
        chunks.release();
        String path = rows().get(0).getPath();
        // Waiting for bytes on disk makes sure the row is mid-download, not waiting, when it is
        // deleted.
        await(() -> new File(path).length() > 0);

        VideoManagerActivity manager = openManager();
        row(manager, 0).findViewById(R.id.item_clip_local_option).performClick();
        assertEquals("Do you want to delete file:cancelled?", dialogText(android.R.id.message));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        deliverServiceIntents();

        // The second half unblocks the server's handler. The sleep gives the download thread time
        // to see the cancel before idle runs its posts.
        chunks.release();
        Thread.sleep(200);
        idle();
        assertTrue(rows().isEmpty());
        assertFalse(new File(path).exists());
        assertEquals(0, ((ListView) manager.findViewById(R.id.list_video)).getCount());
        assertNoSuccessBroadcast();
    }

    @Test
    public void droppedDownloadIsAnnouncedAsFailedAndWaits() throws Exception {
        put("dropped");
        chunks.release();
        // The handler throws after one half, and the row's progress falls back to 0 instead of
        // reaching 2.
        await(() -> rows().get(0).getProgress() == 0);
        assertEquals("Download failed :\ndropped", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = shadowOf(nm).getNotification(rows().get(0).getId());
        assertEquals("Download failed", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNoSuccessBroadcast();
    }

    @Test
    public void interruptedDownloadRestartsWhenTheServiceIsCreated() throws Exception {
        // A row is stored with progress 1, as if left mid-download, and no intent is sent:
        // creating the service alone must resume it and fetch the whole file.
        ItemDownload item = new ItemDownload();
        item.setName("interrupted");
        item.setUrl(url("interrupted"));
        item.setPath(AppController.rootDirectory + "/interrupted.mp4");
        item.setProgress(1);
        AppController.getInstance().getDBConnect().addItemDownload(item);

        service = Robolectric.buildService(DownloadService.class).create().get();
        chunks.release(2);
        await(() -> rows().get(0).getProgress() == 2);
        assertEquals(SIZE, new File(item.getPath()).length());
    }
}
