/*
 * Seeds two history pages and one bookmark before each test, opens HistoryActivity with a "type"
 * extra, and reads the URLs of the WebDetail items the list holds. The tests cover order,
 * switching type with the spinner, deleting single rows, and clearing history from the settings
 * screen and from this screen's menu. Each checks both the list and the database.
 */
package com.gardefen.downloadvideo.mydownloader.history;

import static com.gardefen.downloadvideo.mydownloader.Screens.clickLatestDialog;
import static com.gardefen.downloadvideo.mydownloader.Screens.idle;
import static com.gardefen.downloadvideo.mydownloader.Screens.row;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.Spinner;

import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.AppController;
import com.gardefen.downloadvideo.mydownloader.download.DBConnect;
import com.gardefen.downloadvideo.mydownloader.model.WebDetail;
import com.gardefen.downloadvideo.mydownloader.setting.SettingActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    DBConnect db;

    @Before
    public void addPages() {
        db = AppController.getInstance().getDBConnect();
        // a is added before b, and the history list must show b first, so history is listed newest
        // first.
        for (String url : new String[]{"http://a.example/", "http://b.example/"}) {
            WebDetail page = new WebDetail();
            page.setUrl(url);
            db.addItemHistory(page);
        }
        WebDetail bookmark = new WebDetail();
        bookmark.setUrl("http://x.example/");
        db.addItemBookmark(bookmark);
    }

    static HistoryActivity open(int type) {
        Intent intent = new Intent(AppController.getInstance(), HistoryActivity.class);
        intent.putExtra("type", type);
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
    }

    static ListView list(HistoryActivity screen) {
        return (ListView) screen.findViewById(R.id.list_item);
    }

    static List<String> shown(HistoryActivity screen) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < list(screen).getCount(); i++) {
            // Reads items from the list's adapter rather than from row views, so it sees exactly
            // what the adapter holds.
            urls.add(((WebDetail) list(screen).getItemAtPosition(i)).getUrl());
        }
        return urls;
    }

    static boolean clearShown(HistoryActivity screen) {
        // Idles first so that any posted menu update has run before the clear item's visibility is
        // read.
        idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_clear_history).isVisible();
    }

    @Test
    public void listsHistoryNewestFirstOrBookmarksByTypeAndSpinner() {
        HistoryActivity screen = open(HistoryActivity.TYPE_HISTORY);
        assertEquals(asList("http://b.example/", "http://a.example/"), shown(screen));
        assertTrue(clearShown(screen));

        ((Spinner) screen.findViewById(R.id.type)).setSelection(HistoryActivity.TYPE_BOOKMARK);
        idle();
        assertEquals(asList("http://x.example/"), shown(screen));
        assertFalse(clearShown(screen));
        assertEquals(asList("http://x.example/"), shown(open(HistoryActivity.TYPE_BOOKMARK)));
    }

    @Test
    public void historyRowGoesAtOnceBookmarkOnlyAfterOk() {
        HistoryActivity screen = open(HistoryActivity.TYPE_HISTORY);
        // A history row is removed at once, without a dialog: b goes and the database keeps one
        // page.
        row(list(screen), 0).findViewById(R.id.delete).performClick();
        assertEquals(asList("http://a.example/"), shown(screen));
        assertEquals(1, db.getAllItemHistory().size());

        screen = open(HistoryActivity.TYPE_BOOKMARK);
        row(list(screen), 0).findViewById(R.id.delete).performClick();
        // A bookmark row asks first, so the bookmark stays until the positive button is clicked.
        assertEquals(1, db.getAllItemBookmark().size());
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(screen).isEmpty());
        assertTrue(db.getAllItemBookmark().isEmpty());
    }

    @Test
    public void clearHistoryFromSettingsAndFromTheMenuKeepsBookmarks() {
        SettingActivityTest.open().findViewById(R.id.clear_history).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(db.getAllItemHistory().isEmpty());

        // Reseeding adds two history pages and a second bookmark. The final count of 2 bookmarks
        // therefore shows that neither clear removed any.
        addPages();
        HistoryActivity screen = open(HistoryActivity.TYPE_HISTORY);
        shadowOf(screen).clickMenuItem(R.id.action_clear_history);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(screen).isEmpty());
        assertTrue(db.getAllItemHistory().isEmpty());
        assertEquals(2, db.getAllItemBookmark().size());
    }
}
