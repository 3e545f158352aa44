/*
 * Application subclass that sets up shared app-wide state and serves it to the rest of the app.
 * onCreate creates a "downloader" folder on external storage, a DBConnect and the cached
 * SharedPreferences, then publishes itself through getInstance. Helpers on that instance store
 * login details, usage and download counters, history and startup-page settings in the
 * preferences. They also manage a lazily built Volley queue and image loader, and the static
 * methods check network state and email format. Several preference methods read the field
 * directly, so they depend on onCreate having run first.
 */
package com.gardefen.downloadvideo.mydownloader;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.download.DBConnect;
import com.gardefen.downloadvideo.mydownloader.utils.LruBitmapCache;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppController extends Application {

    public static final String APP_NAME = "com.gardefen.downloadvideo";
    public static final String BLANK_PAGE = "";

    public static final String DEFAULT_PAGE = "https://www.google.com";
    public static final String TAG_STARTUP_TYPE = "homepagetype";
    public static final String TAG_EMAIL = "email";
    public static final String TAG_PASSWORD = "pasuwaado";
    public static final String TAG_PASSWORD_SYNCHRONIZE = "synchronize";
    public static final String TAG_TIME_USE_APP = "useapp";
    public static final String TAG_TIME_DOWNLOAD = "download";
    public static final String TAG_SHOULD_RATE_APP = "rateapp";
    public static final String TAG_HOMEPAGE_URL = "homepageurl";
    public static final String TAG_ENABLE_HISTORY = "enablehistory";
    public static final int TYPE_HOMEPAGE_BLANK = 0;
    public static final int TYPE_HOMEPAGE_URL = 1;
    public static final int TYPE_HOMEPAGE_LAST_PAGE = 2;
    /**
     * shouldShowInterstitialAds needs a count strictly above this, so with 2 it turns true once
     * the use counter reaches 3.
     */
    private static final int SHOW_INTERSTITIAL_AFTER_USE = 2;
    private static final int SHOW_RATE_APP_AFTER_DOWNLOAD = 2;
    public static final String TAG = AppController.class
            .getSimpleName();
    /**
     * Static and assigned only in onCreate, so it is null until the Application has been created.
     */
    public static File rootDirectory;

    private static AppController mInstance;
    private SharedPreferences preference;
    public DBConnect dbconnect;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;


    public void onCreate() {
        super.onCreate();

        // mkdir creates only the last level and its result is ignored, so a failed creation goes
        // unnoticed here.
        rootDirectory = new File(Environment.getExternalStorageDirectory() + "/downloader");
        if (!rootDirectory.exists()) {
            rootDirectory.mkdir();
        }


        // DBConnect and the preferences are both built before mInstance is published, so callers
        // of getInstance find both ready.
        dbconnect = new DBConnect(this);
        getPreference();

        //set the singleton
        mInstance = this;
    }

    /**
     * Returns null until onCreate has run, which is why the static network checks test mInstance
     * first.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public DBConnect getDBConnect() {
        return dbconnect;
    }

    /**
     * Removes the downloader folder itself as well as its contents; in the code shown only
     * onCreate creates it again.
     */
    public void clearDataDownload() {
        deleteDirectory(rootDirectory);
    }


    /**
     * Depth-first delete that empties subfolders before removing them, then deletes path itself.
     * Failures on children are ignored, so the result reflects only the final delete of path. A
     * missing path gives false. If listFiles yields null (path is not a directory or can't be
     * read), it returns true without deleting anything.
     */
    private boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * Created in onCreate and cached there, so the methods that read the preference field directly
     * find it set.
     */
    public SharedPreferences getPreference() {
        if (preference == null) {
            preference = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        }
        return preference;
    }

    public ImageLoader getImageLoader() {
        // Ensures mRequestQueue is non-null before the loader is built on it, so images and other
        // requests share one queue.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(mRequestQueue,
                    new LruBitmapCache());
        }
        return this.mImageLoader;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built from the application context, so the queue lives as long as the app and holds
            // no Activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Always uses the class TAG, so cancelPendingRequests(TAG) cancels these requests together
        // with tagged ones whose tag was empty.
        req.setTag(TAG);

        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing if no request was ever queued, since the queue is created lazily.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public void setPassword(String password) {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putString(TAG_PASSWORD, password);
        // commit writes synchronously on the calling thread; the other setters here do the same.
        editor.commit();
    }

    public void removePassword() {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.remove(TAG_PASSWORD);
        editor.commit();
    }

    public String getPassword() {
        return getPreference().getString(TAG_PASSWORD, null);
    }

    public void setSynchronizeStatus(boolean status) {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putBoolean(TAG_PASSWORD_SYNCHRONIZE, status);
        editor.commit();
    }

    public boolean getSynchronizeStatus() {
        // Defaults to true when the user has never set it.
        return getPreference().getBoolean(TAG_PASSWORD_SYNCHRONIZE, true);
    }

    public String getEmail() {
        return getPreference().getString(TAG_EMAIL, null);
    }

    public void setEmail(String email) {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putString(TAG_EMAIL, email);
        editor.commit();
    }

    public void removeEmail() {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.remove(TAG_EMAIL);
        editor.commit();
    }

    public boolean shouldShowInterstitialAds() {
        // Reads the counter that addTimeUseApp increments: 0, 1, 2 give false and 3 or more give
        // true.
        int timeUseapp = preference.getInt(TAG_TIME_USE_APP, 0);

        if (timeUseapp > SHOW_INTERSTITIAL_AFTER_USE) return true;

        return false;
    }

    public void addTimeUseApp() {
        // Read and write are separate steps, so the stored value goes from n to n + 1 per call,
        // e.g. 0 to 1 on first use.
        int timeUseapp = preference.getInt(TAG_TIME_USE_APP, 0);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(TAG_TIME_USE_APP, timeUseapp + 1);
        editor.commit();
    }

    public boolean isFirstTimeUseApp() {
        int timeUseapp = preference.getInt(TAG_TIME_USE_APP, 0);

        // Stays true until addTimeUseApp has been called once.
        if (timeUseapp == 0) {
            return true;
        }
        return false;
    }

    public void addDownloadTime() {
        int downloadTime = preference.getInt(TAG_TIME_DOWNLOAD, 0);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(TAG_TIME_DOWNLOAD, downloadTime + 1);
        editor.commit();

    }

    public void disableShowRateApp() {

        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(TAG_SHOULD_RATE_APP, false);
        editor.commit();
    }

    /**
     * True only while the rate flag is still unset or true and at least two downloads have been
     * counted. For example, after two addDownloadTime calls it returns true, and it stays true
     * until disableShowRateApp stores false.
     */
    public boolean shouldShowRateApp() {

        boolean should = preference.getBoolean(TAG_SHOULD_RATE_APP, true);
        if (!should) return false;

        int downloadTime = preference.getInt(TAG_TIME_DOWNLOAD, 0);
        if (downloadTime < SHOW_RATE_APP_AFTER_DOWNLOAD)
            return false;
        return true;
    }

    public String getHomepageUrl() {
        return preference.getString(TAG_HOMEPAGE_URL, DEFAULT_PAGE);
    }

    public String getNewPageUrl() {
        // A new page opens with the same URL the startup setting chooses.
        return getStartupUrl();
    }

    public void setHomepageUrl(String url) {
        SharedPreferences.Editor editor = preference.edit();
        if (!(url.startsWith("http://") || (url.startsWith("https://")))) {
            url = "http://" + url;
        }

        editor.putString(TAG_HOMEPAGE_URL, url);
        editor.commit();
    }

    public String getStartupUrl() {
        String url = null;
        switch (getPreference().getInt(TAG_STARTUP_TYPE, TYPE_HOMEPAGE_URL)) {
            case TYPE_HOMEPAGE_BLANK:
                // Returns the BLANK_PAGE constant rather than null for this choice.
                url = AppController.BLANK_PAGE;
                break;
            // The last-page case shares the default branch, so out-of-range values stored by
            // setStartupPageType also load the last history URL.
            case TYPE_HOMEPAGE_LAST_PAGE:
            default:

                url = dbconnect.getLastHistoryUrl();
                break;
            case TYPE_HOMEPAGE_URL:
                url = getHomepageUrl();
                break;
        }

        return url;
    }

    public int getStartupPageType() {
        // The same default as getStartupUrl: with nothing stored, the homepage URL.
        return getPreference().getInt(TAG_STARTUP_TYPE, TYPE_HOMEPAGE_URL);

    }

    public void setStartupPageType(int selectedIndex) {
        // Stores the index without a range check; getStartupUrl routes unknown values to its
        // default branch.
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(TAG_STARTUP_TYPE, selectedIndex);
        editor.commit();
    }

    public void enableHistory(boolean enable) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(TAG_ENABLE_HISTORY, enable);
        editor.commit();

    }

    public boolean isEnableHistory() {
        // History is on unless enableHistory(false) was stored.
        return preference.getBoolean(TAG_ENABLE_HISTORY, true);

    }

    public static boolean isConnectedWifi() {
        if (mInstance == null) return false;
        ConnectivityManager cm = (ConnectivityManager) mInstance.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // Needs an active network that is connected and of the Wi-Fi type; a connecting or mobile
        // network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isOnline() {
        boolean connected = false;
        if (mInstance != null) {
            ConnectivityManager cm = (ConnectivityManager) mInstance.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            // Unlike isConnectedWifi, a network that is still connecting counts as online, and any
            // network type is accepted.
            if (info != null && info.isConnectedOrConnecting()) {
                connected = true;
            }
        }
        return connected;
    }

    public static boolean isValidEmailAddress(String email) {
        String emailRegex = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(emailRegex);
        // Surrounding spaces are trimmed before matching; a null email throws a
        // NullPointerException from trim.
        Matcher m = p.matcher(email.trim());
        return m.matches();
    }

    /**
     * Builds an identifier from the SIM serial and the device ID: "serial_deviceId", or
     * "N_deviceId" when the serial is null, empty or the text "null". Any exception is caught and
     * printed. The method then returns whatever phone held at that point: "" if the serial lookup
     * threw, or the bare serial if only the device ID lookup in the else branch threw.
     */
    public String getPhone() {
        String phone = "";
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            phone = mTelephonyMgr.getSimSerialNumber();
            if (phone == null) {
                phone = "";
            }
            if (phone.equalsIgnoreCase("null")) {
                phone = "";
            }
            if (phone.equalsIgnoreCase("")) {
                phone = "N_" + mTelephonyMgr.getDeviceId();
            } else {
                phone += "_" + mTelephonyMgr.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phone;
    }
}
