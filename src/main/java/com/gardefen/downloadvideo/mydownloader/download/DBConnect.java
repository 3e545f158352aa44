/*
 * Keeps download records, browsing history and bookmarks in one SQLite database and turns rows
 * into ItemDownload and WebDetail objects. Download rows carry a progress code that
 * DownloadService moves through waiting, running and finished. Both download listings drop
 * finished rows whose file is gone from disk, deleting those rows as they read. History and
 * bookmark listings return the highest ids first, and history also backs the latest-URL query and
 * the five-item suggestion queries. Any version bump drops the tables and recreates them empty.
 */
package com.gardefen.downloadvideo.mydownloader.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardefen.downloadvideo.mydownloader.model.ItemDownload;
import com.gardefen.downloadvideo.mydownloader.model.WebDetail;

import java.io.File;
import java.util.ArrayList;

/**
 * SQLite helper for the downloads, bookmarks and history tables; each method opens the database
 * itself and closes its cursor once it has read it.
 */
public class DBConnect extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 3;
    // Database Name
    private static final String DATABASE_NAME = "ClipDownloadManager";

    private static final String TABLE_DOWNLOAD = "downloads";
    private static final String TABLE_BOOKMARK = "bookmarks";
    private static final String TABLE_HISTORY = "historys";
    private static final String TABLE_RECENTLY = "recently";

    /**
     * INTEGER PRIMARY KEY makes this column SQLite's rowid, so an insert that leaves it out gets
     * an id assigned; addItemDownload returns that id, and every update or delete by item matches
     * on it.
     */
    private static final String KEY_DOWNLOAD_ID = "id";// int
    /**
     * Mode splits downloads into groups: getAllItemDownloads(int) and deleteAllItemDownloads(int)
     * filter on it, while the unfiltered methods span every mode.
     */
    private static final String KEY_DOWNLOAD_MODE = "mode";// int
    private static final String KEY_DOWNLOAD_NAME = "name";// varchar
    /**
     * Local file path; the listing methods test it with File.exists to drop finished entries whose
     * file has gone.
     */
    private static final String KEY_DOWNLOAD_PATH = "path";// varchar
    private static final String KEY_DOWNLOAD_SIZE = "size";// float
    /**
     * DownloadService writes 0 while a task waits, 1 once it starts and 2 after it succeeds; a
     * failure or a service restart puts the value back to 0.
     */
    private static final String KEY_DOWNLOAD_PROGRESS = "progress";// int: 0 1 2
    private static final String KEY_DOWNLOAD_URL = "url";// varchar

    /**
     * Bookmarks and history share the id/title/url layout, so both read into WebDetail and list
     * with the highest id first.
     */
    private static final String KEY_BOOKMARK_ID = "id";
    private static final String KEY_BOOKMARK_TITLE = "title";
    private static final String KEY_BOOKMARK_URL = "url";

    private static final String KEY_HISTORY_ID = "id";
    private static final String KEY_HISTORY_TITLE = "title";
    private static final String KEY_HISTORY_URL = "url";

    // it use for recently video
    private static final String KEY_RECENTLY_INDEX = "r_index";       // int primarykey
    private static final String KEY_RECENTLY_ID = "id";               // int
    private static final String KEY_RECENTLY_NAME = "name";           // varchar
    private static final String KEY_RECENTLY_URL = "url";             // varchar
    private static final String KEY_RECENTLY_URLDOWNLOAD = "urlDownload";             // varchar
    private static final String KEY_RECENTLY_IMAGES = "images";       // varchar
    private static final String KEY_RECENTLY_IMAGESSMALL = "imagesSmall"; // varchar
    private static final String KEY_RECENTLY_STIME = "stime";         // varchar
    private static final String KEY_RECENTLY_TOTALVIEW = "totalView"; // int
    private static final String KEY_RECENTLY_VIEWIN = "viewin";       // int
    private static final String KEY_RECENTLY_CATEGORYNAME = "categoryName"; // varchar
    private static final String KEY_RECENTLY_CATEGORYID = "categoryId";     // int

    // CREATE TABLE
    private static final String CREATE_TABLE_DOWNLOAD = "CREATE TABLE "
            + TABLE_DOWNLOAD + "(" + KEY_DOWNLOAD_ID + " INTEGER PRIMARY KEY,"
            + KEY_DOWNLOAD_MODE + " INTEGER," + KEY_DOWNLOAD_NAME + " TEXT,"
            + KEY_DOWNLOAD_PATH + " TEXT," + KEY_DOWNLOAD_SIZE + " REAL,"
            + KEY_DOWNLOAD_PROGRESS + " INTEGER," + KEY_DOWNLOAD_URL + " TEXT"
            + ")";

    private static final String CREATE_TABLE_BOOKMARK = "CREATE TABLE "
            + TABLE_BOOKMARK + "(" + KEY_BOOKMARK_ID + " INTEGER PRIMARY KEY,"
            + KEY_BOOKMARK_TITLE + " TEXT," + KEY_BOOKMARK_URL + " TEXT"
            + ")";
    private static final String CREATE_TABLE_HISTORY = "CREATE TABLE "
            + TABLE_HISTORY + "(" + KEY_HISTORY_ID + " INTEGER PRIMARY KEY,"
            + KEY_HISTORY_TITLE + " TEXT," + KEY_HISTORY_URL + " TEXT"
            + ")";

    // recently table
    private static final String CREATE_TABLE_RECENTLY = "CREATE TABLE "
            + TABLE_RECENTLY + "(" + KEY_RECENTLY_INDEX + " INTEGER PRIMARY KEY,"
            + KEY_RECENTLY_CATEGORYID + " INTEGER," + KEY_RECENTLY_CATEGORYNAME + " TEXT,"
            + KEY_RECENTLY_ID + " INTEGER," + KEY_RECENTLY_IMAGES + " TEXT,"
            + KEY_RECENTLY_IMAGESSMALL + " TEXT," + KEY_RECENTLY_NAME + " TEXT,"
            + KEY_RECENTLY_STIME + " TEXT," + KEY_RECENTLY_TOTALVIEW + " INTEGER,"
            + KEY_RECENTLY_URL + " TEXT," + KEY_RECENTLY_URLDOWNLOAD + " TEXT,"
            + KEY_RECENTLY_VIEWIN + " INTEGER"
            + ")";
    // SYMBOL
    private static final String SYMBOL_COMMA = ",";

    /**
     * Only creates the helper; the database file is opened, and onCreate or onUpgrade run, on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public DBConnect(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, when no database file exists yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TABLE_DOWNLOAD);
        db.execSQL(CREATE_TABLE_BOOKMARK);
        db.execSQL(CREATE_TABLE_HISTORY);
    }

    /**
     * Ignores oldVersion and newVersion: every upgrade drops the three tables, losing all
     * downloads, history and bookmarks, and then rebuilds them through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade table, we dropping them and recreating them
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARK);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);

        // on upgrade create tables newly
        onCreate(db);
    }

    /************************************************************************/
    /****************************ITEM DOWNLOAD*******************************/
    /************************************************************************/

    public int addItemDownload(ItemDownload item) {
        // The id is left out so that SQLite assigns one, for example 1 in a never-used table. The
        // long rowid is narrowed to int, and insert's -1 on failure comes back unchanged.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_DOWNLOAD_MODE, item.getMode());
        values.put(KEY_DOWNLOAD_NAME, item.getName());
        values.put(KEY_DOWNLOAD_PATH, item.getPath());
        values.put(KEY_DOWNLOAD_PROGRESS, item.getProgress());
        values.put(KEY_DOWNLOAD_URL, item.getUrl());
        values.put(KEY_DOWNLOAD_SIZE, item.getSize());

        // insert row
        return (int) db.insert(TABLE_DOWNLOAD, null, values);
    }

    /**
     * Uses an exact, case-sensitive match with the URL bound as an argument. It only reports
     * whether a row exists; nothing in the schema stops two rows from sharing a URL.
     */
    public boolean containItemDownload(String url) {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_DOWNLOAD
                + " WHERE " + KEY_DOWNLOAD_URL + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{url});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * Reads every mode with no ORDER BY, so the order of the list is left to SQLite.
     */
    public ArrayList<ItemDownload> getAllItemDownloads() {
        ArrayList<ItemDownload> itemList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_DOWNLOAD;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ItemDownload item = new ItemDownload();
                item.setId(cursor.getInt(cursor.getColumnIndex(KEY_DOWNLOAD_ID)));
                item.setMode(cursor.getInt(cursor.getColumnIndex(KEY_DOWNLOAD_MODE)));
                item.setName(cursor.getString(cursor.getColumnIndex(KEY_DOWNLOAD_NAME)));
                item.setPath(cursor.getString(cursor.getColumnIndex(KEY_DOWNLOAD_PATH)));
                item.setSize(cursor.getFloat(cursor.getColumnIndex(KEY_DOWNLOAD_SIZE)));
                item.setProgress(cursor.getInt(cursor.getColumnIndex(KEY_DOWNLOAD_PROGRESS)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_DOWNLOAD_URL)));
                // A row is deleted and skipped only when its progress is 2 and its file is
                // missing; a waiting or running row is kept even with no file yet. For example,
                // progress 2 with the file removed is dropped, while progress 0 with no file is
                // returned.
                if (!new File(item.getPath()).exists() && item.getProgress() == 2) {
                    deleteItemDownload(item);
                } else {
                    itemList.add(item);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return itemList;
    }

    /**
     * Uses the same mapping and pruning as the unfiltered listing, limited to one mode; the int is
     * spliced directly into the WHERE clause.
     */
    public ArrayList<ItemDownload> getAllItemDownloads(int mode) {
        ArrayList<ItemDownload> itemList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_DOWNLOAD
                + " WHERE " + KEY_DOWNLOAD_MODE + " = " + mode;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ItemDownload item = new ItemDownload();
                item.setId(cursor.getInt(cursor.getColumnIndex(KEY_DOWNLOAD_ID)));
                item.setMode(cursor.getInt(cursor.getColumnIndex(KEY_DOWNLOAD_MODE)));
                item.setName(cursor.getString(cursor.getColumnIndex(KEY_DOWNLOAD_NAME)));
                item.setPath(cursor.getString(cursor.getColumnIndex(KEY_DOWNLOAD_PATH)));
                item.setSize(cursor.getFloat(cursor.getColumnIndex(KEY_DOWNLOAD_SIZE)));
                item.setProgress(cursor.getInt(cursor.getColumnIndex(KEY_DOWNLOAD_PROGRESS)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_DOWNLOAD_URL)));
                if (!new File(item.getPath()).exists() && item.getProgress() == 2) {
                    deleteItemDownload(item);
                } else {
                    itemList.add(item);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return itemList;
    }

    /**
     * Removes only the rows of that mode; downloaded files stay on disk.
     */
    public void deleteAllItemDownloads(int mode) {
        // Delete all downloads of the given mode
        String deleteQuery = "DELETE FROM " + TABLE_DOWNLOAD
                + " WHERE " + KEY_DOWNLOAD_MODE + " = " + mode;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(deleteQuery);
    }

    /**
     * Matches on the item's id and rewrites every column. It returns the number of rows changed,
     * which is 0 when no row has that id, for example for an item whose insert returned -1.
     */
    public int updateItemDownload(ItemDownload item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_DOWNLOAD_ID, item.getId());
        values.put(KEY_DOWNLOAD_MODE, item.getMode());
        values.put(KEY_DOWNLOAD_NAME, item.getName());
        values.put(KEY_DOWNLOAD_PATH, item.getPath());
        values.put(KEY_DOWNLOAD_SIZE, item.getSize());
        values.put(KEY_DOWNLOAD_PROGRESS, item.getProgress());
        values.put(KEY_DOWNLOAD_URL, item.getUrl());

        // updating row
        return db.update(TABLE_DOWNLOAD, values, KEY_DOWNLOAD_ID + " = ?",
                new String[]{String.valueOf(item.getId())});
    }

    /**
     * Deletes the row only; removing the file is up to the caller, as cancelDownload does for a
     * running task.
     */
    public void deleteItemDownload(ItemDownload item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_DOWNLOAD, KEY_DOWNLOAD_ID + " = ?", new String[]{String.valueOf(item.getId())});
    }

    /**
     * Empties the table for every mode; files are left in place.
     */
    public void deleteTableDownload() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_DOWNLOAD, null, null);
    }

    /*******************************************************************************/
    /***********************************HISTORY THEN BOOKMARK***********************/
    /*******************************************************************************/

    public int addItemHistory(WebDetail item) {
        // Inserts even when the URL is already stored, so repeat visits produce repeat rows unless
        // containItemHistory is checked first or deleteHistory(String) clears the URL.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_HISTORY_TITLE, item.getTitle());
        values.put(KEY_HISTORY_URL, item.getUrl());

        // insert row
        return (int) db.insert(TABLE_HISTORY, null, values);
    }

    /**
     * Exact URL match; returns true when at least one row exists.
     */
    public boolean containItemHistory(String url) {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_HISTORY
                + " WHERE " + KEY_HISTORY_URL + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{url});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * Highest id first, so rows inserted later come before older ones.
     */
    public ArrayList<WebDetail> getAllItemHistory() {
        ArrayList<WebDetail> itemList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_HISTORY + " ORDER BY " + KEY_HISTORY_ID + " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                WebDetail item = new WebDetail();
                item.setId(cursor.getInt(cursor.getColumnIndex(KEY_HISTORY_ID)));
                item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_HISTORY_TITLE)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_HISTORY_URL)));
                itemList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return itemList;
    }

    /**
     * Deletes every history row; bookmarks are untouched.
     */
    public void clearAllHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_HISTORY, null, null);
    }

    /**
     * Removes the single row whose id matches this item's id.
     */
    public void deleteHistory(WebDetail item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_HISTORY, KEY_HISTORY_ID + " = ?", new String[]{String.valueOf(item.getId())});
    }

    /**
     * Removes every row with exactly this URL, so all duplicates of it go at once.
     */
    public void deleteHistory(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_HISTORY, KEY_HISTORY_URL + " = ?", new String[]{url});
    }

    public String getLastHistoryUrl() {
        // Returns the URL of the highest-id row, or this empty string when the table has no rows;
        // LIMIT 0,1 means offset 0 and at most one row.
        String lastValue = "";
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_HISTORY + " ORDER BY " + KEY_HISTORY_ID + " DESC LIMIT 0,1";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            lastValue = cursor.getString(cursor.getColumnIndex(KEY_HISTORY_URL));
        }
        cursor.close();

        return lastValue;
    }

    public ArrayList<WebDetail> getListSuggest() {
        // Returns at most five rows, highest id first; a table with three rows gives three.
        ArrayList<WebDetail> itemList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_HISTORY + " ORDER BY " + KEY_HISTORY_ID + " DESC LIMIT 0,5";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                WebDetail item = new WebDetail();
                item.setId(cursor.getInt(cursor.getColumnIndex(KEY_HISTORY_ID)));
                item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_HISTORY_TITLE)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_HISTORY_URL)));
                itemList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return itemList;
    }

    public ArrayList<WebDetail> getListSuggest(String searchTerm) {
        // The term is wrapped in % and bound, so it matches URLs that contain it anywhere: "abc"
        // matches "x/abc/1". An empty term becomes "%%" and returns the same five rows as
        // getListSuggest(). Any % or _ inside the term acts as a wildcard, and SQLite LIKE ignores
        // ASCII case by default.
        ArrayList<WebDetail> itemList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_HISTORY
                + " WHERE " + KEY_HISTORY_URL + " LIKE ?"
                + " ORDER BY " + KEY_HISTORY_ID + " DESC LIMIT 0,5";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + searchTerm + "%"});

        if (cursor.moveToFirst()) {
            do {
                WebDetail item = new WebDetail();
                item.setId(cursor.getInt(cursor.getColumnIndex(KEY_HISTORY_ID)));
                item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_HISTORY_TITLE)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_HISTORY_URL)));
                itemList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return itemList;
    }

    /*******************************************************************************/
    /***********************************BOOKMARK****************************************/
    /*******************************************************************************/

    public int addItemBookmark(WebDetail item) {
        // As with history, a URL that is already bookmarked is inserted again; containItemBookmark
        // reports whether it is present.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_BOOKMARK_TITLE, item.getTitle());
        values.put(KEY_BOOKMARK_URL, item.getUrl());

        // insert row
        return (int) db.insert(TABLE_BOOKMARK, null, values);
    }

    /**
     * Returns true when some bookmark has exactly this URL.
     */
    public boolean containItemBookmark(String url) {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_BOOKMARK + " WHERE " + KEY_BOOKMARK_URL + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{url});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * Highest id first, mapped to WebDetail the same way as history.
     */
    public ArrayList<WebDetail> getAllItemBookmark() {
        ArrayList<WebDetail> itemList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_BOOKMARK + " ORDER BY " + KEY_BOOKMARK_ID + " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                WebDetail item = new WebDetail();
                item.setId(cursor.getInt(cursor.getColumnIndex(KEY_BOOKMARK_ID)));
                item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_BOOKMARK_TITLE)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_BOOKMARK_URL)));
                itemList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return itemList;
    }

    public void deleteBookmark(WebDetail item) {
        // Deletes by id, so the WebDetail needs the id that getAllItemBookmark set for it to match
        // a row.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_BOOKMARK, KEY_BOOKMARK_ID + " = ?", new String[]{String.valueOf(item.getId())});
    }

}
