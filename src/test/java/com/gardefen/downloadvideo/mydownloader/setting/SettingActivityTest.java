/*
 * Checks that each setting shown by SettingActivity is saved. The screen shows it, a newly opened
 * screen shows it again, and a newly started MainActivity loads the page it picks, read through
 * MainActivityTest's loaded, go and webView helpers.
 */
package com.gardefen.downloadvideo.mydownloader.setting;

import static com.gardefen.downloadvideo.mydownloader.MainActivityTest.go;
import static com.gardefen.downloadvideo.mydownloader.MainActivityTest.loaded;
import static com.gardefen.downloadvideo.mydownloader.MainActivityTest.start;
import static com.gardefen.downloadvideo.mydownloader.MainActivityTest.webView;
import static com.gardefen.downloadvideo.mydownloader.Screens.clickLatestDialog;
import static com.gardefen.downloadvideo.mydownloader.Screens.latestDialog;
import static com.gardefen.downloadvideo.mydownloader.Screens.submit;
import static com.gardefen.downloadvideo.mydownloader.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Switch;

import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.AppController;
import com.gardefen.downloadvideo.mydownloader.MainActivity;
import com.gardefen.downloadvideo.mydownloader.model.WebDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    public static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void homePageIsSavedWithSchemeAndOpenedAtStart() {
        // the first screen of the process
        SettingActivity settings = open();
        assertEquals(AppController.DEFAULT_PAGE, text(settings, R.id.homepage_setup_tit));

        settings.findViewById(R.id.homepage_setup).performClick();
        submit(new int[]{R.id.url}, "example.com/home");
        assertEquals("example.com/home", text(settings, R.id.homepage_setup_tit));
        assertEquals("http://example.com/home", text(open(), R.id.homepage_setup_tit));
        assertEquals("http://example.com/home", loaded(start()));
    }

    @Test
    public void startupPageChoiceIsSavedShownAndOpenedAtStart() {
        WebDetail last = new WebDetail();
        last.setUrl("http://last.example/");
        // Gives the last-visited choice a page to open.
        AppController.getInstance().getDBConnect().addItemHistory(last);

        SettingActivity settings = open();
        assertEquals("Home Page", text(settings, R.id.startup_page_tit));
        assertEquals(AppController.DEFAULT_PAGE, loaded(start()));

        String[] labels = {"Blank Page", "Home Page", "Last visited page"};
        // Indexed by list position: 0 is a blank page with no URL loaded, 1 the home page, and 2
        // the page added above.
        String[] urls = {null, AppController.DEFAULT_PAGE, "http://last.example/"};
        for (int type = 0; type < labels.length; type++) {
            settings.findViewById(R.id.startup_page).performClick();
            ((AlertDialog) latestDialog()).getListView().performItemClick(null, type, type);
            clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals(labels[type], text(settings, R.id.startup_page_tit));
            assertEquals(labels[type], text(open(), R.id.startup_page_tit));
            assertEquals(urls[type], loaded(start()));
        }
    }

    @Test
    public void historySwitchStopsAndResumesRecording() {
        Switch history = (Switch) open().findViewById(R.id.enable_history);
        // History recording is on before the switch is touched.
        assertTrue(history.isChecked());
        history.performClick();
        // Each check uses a new URL, so a visit recorded earlier can't satisfy a later check.
        assertFalse(visitIsRecorded("http://off.example/"));
        history.performClick();
        assertTrue(visitIsRecorded("http://on.example/"));
    }

    static boolean visitIsRecorded(String url) {
        MainActivity browser = start();
        // Finishes the start page's load callbacks before go navigates to the URL to record.
        shadowOf(webView(browser)).performSuccessfulPageLoadClientCallbacks();
        go(browser, url);
        return AppController.getInstance().getDBConnect().containItemHistory(url);
    }
}
