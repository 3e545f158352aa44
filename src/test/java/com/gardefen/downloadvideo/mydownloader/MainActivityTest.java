package com.gardefen.downloadvideo.mydownloader;

import static com.gardefen.downloadvideo.mydownloader.Screens.clickLatestDialog;
import static com.gardefen.downloadvideo.mydownloader.Screens.idle;
import static com.gardefen.downloadvideo.mydownloader.Screens.submit;
import static com.gardefen.downloadvideo.mydownloader.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.dialog.DialogFeedback;
import com.gardefen.downloadvideo.mydownloader.download.DBConnect;
import com.gardefen.downloadvideo.mydownloader.download.DownloadService;
import com.gardefen.downloadvideo.mydownloader.help.TutorialActivity;
import com.gardefen.downloadvideo.mydownloader.history.HistoryActivity;
import com.gardefen.downloadvideo.mydownloader.model.ItemDownload;
import com.gardefen.downloadvideo.mydownloader.model.WebDetail;
import com.gardefen.downloadvideo.mydownloader.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webview);
    }

    public static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    public static void go(Activity activity, String typed) {
        EditText address = (EditText) activity.findViewById(R.id.address);
        address.setText(typed);
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }


    @Test
    public void typedAddressIsLoadedWithScheme() {
        MainActivity activity = start();
        go(activity, "example.com/a");
        assertEquals("http://example.com/a", loaded(activity));
        go(activity, "https://example.com/b");
        assertEquals("https://example.com/b", loaded(activity));
    }

    @Test
    public void loadedPagesAreRecordedNewestFirst() {
        MainActivity activity = start();
        shadowOf(webView(activity)).performSuccessfulPageLoadClientCallbacks();
        go(activity, "a.example/");
        go(activity, "b.example/");
        go(activity, "a.example/");
        assertEquals("http://a.example/", text(activity, R.id.address));

        DBConnect db = AppController.getInstance().getDBConnect();
        List<WebDetail> history = db.getAllItemHistory();
        assertEquals(2, history.size());
        assertEquals("http://a.example/", history.get(0).getUrl());
    }

    @Test
    public void addBookmarkStoresThePageOnce() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_add_bookmark);
        shadowOf(activity).clickMenuItem(R.id.action_add_bookmark);

        List<WebDetail> bookmarks = AppController.getInstance().getDBConnect().getAllItemBookmark();
        assertEquals(1, bookmarks.size());
        assertEquals(AppController.DEFAULT_PAGE, bookmarks.get(0).getUrl());
    }

    @Test
    public void rowPickedInHistoryOrBookmarksIsLoaded() {
        DBConnect db = AppController.getInstance().getDBConnect();
        WebDetail detail = new WebDetail();
        detail.setUrl("http://history.example/");
        db.addItemHistory(detail);
        detail.setUrl("http://bookmark.example/");
        db.addItemBookmark(detail);

        int[] items = {R.id.action_history, R.id.action_bookmarks};
        String[] urls = {"http://history.example/", "http://bookmark.example/"};
        for (int i = 0; i < items.length; i++) {
            MainActivity activity = start();
            shadowOf(activity).clickMenuItem(items[i]);
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, pick.intent).setup().get();
            ((ListView) history.findViewById(R.id.list_item)).performItemClick(null, 0, 0);

            assertTrue(history.isFinishing());
            shadowOf(activity).receiveResult(pick.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
            assertEquals(urls[i], loaded(activity));
        }
    }

    @Test
    public void downloadPromptYesPutsTheVideoIntoTheService() {
        MainActivity activity = start();
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart("http://video.example/media/clip.mp4", "", null, "video/mp4", 100);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);

        Intent put = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadService.ACTION_PUT_DOWNLOAD, put.getAction());
        ItemDownload item = new Gson().fromJson(put.getStringExtra("detail"), ItemDownload.class);
        assertEquals("http://video.example/media/clip.mp4", item.getUrl());
        assertEquals("clip", item.getName());
        assertEquals(AppController.rootDirectory + "/clip.mp4", item.getPath());
    }

    @Test
    public void tutorialOpensAtFirstStartAndMenuItemsOpenTheirScreens() {
        assertEquals(TutorialActivity.class.getName(), startedBy(start()));
        MainActivity activity = start();
        assertNull(shadowOf(activity).getNextStartedActivity());

        int[] items = {R.id.action_downloads, R.id.action_settings, R.id.action_help};
        Class<?>[] screens = {VideoManagerActivity.class, SettingActivity.class, TutorialActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), startedBy(activity));
        }
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof DialogFeedback);
    }

    @Test
    public void feedbackNeedsTextThenSendsItByMail() {
        start();
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        int[] feedback = {R.id.feedback};
        assertEquals("Please input your feedback", submit(feedback, ""));
        submit(feedback, "Nice app");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{DialogFeedback.toEmail}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Nice app", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    static String startedBy(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
