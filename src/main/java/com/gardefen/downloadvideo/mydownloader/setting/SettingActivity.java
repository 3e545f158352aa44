/*
 * Shows and edits the browser settings kept in the AppController singleton: homepage URL, startup
 * page type, history recording, history clearing, and a password for private data. Each control
 * gets its own inner listener class, which either opens a dialog or writes straight to
 * AppController and then updates the label it owns on this screen. The password, network and reset
 * helpers are static and take an activity or context as an argument, so they do not depend on this
 * instance's fields. notSynchronizePass sends a register request and, only on success, chains into
 * synchronizePass, which sends a reset request and shows the server's message. resetAll clears the
 * stored credentials and then deletes the private downloads on a background task, refreshing the
 * calling activity when it finishes.
 */
package com.gardefen.downloadvideo.mydownloader.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.AppController;
import com.gardefen.downloadvideo.mydownloader.VideoManagerActivity;
import com.gardefen.downloadvideo.mydownloader.dialog.DialogChangePassword;
import com.gardefen.downloadvideo.mydownloader.dialog.DialogCreatePassword;
import com.gardefen.downloadvideo.mydownloader.dialog.DialogForgetPassword;
import com.gardefen.downloadvideo.mydownloader.model.DetailObject;
import com.gardefen.downloadvideo.mydownloader.model.ItemDownload;
import com.gardefen.downloadvideo.mydownloader.request.Request;
import com.gardefen.downloadvideo.mydownloader.request.RequestAdapter;
import com.gardefen.downloadvideo.mydownloader.request.RequestJson;

import java.io.File;

public class SettingActivity extends AppCompatActivity {
    private TextView homepageSetupTitle;
    private TextView startupPageTitle;
    /**
     * createPassword and configPassword are two alternative rows, and updatePasswordStatus keeps
     * exactly one of them visible.
     */
    private View createPassword;
    private View configPassword;
    /**
     * A label's position in this array is the stored startup page type: 0 is blank page, 1 is home
     * page and 2 is last visited page.
     */
    private static String[] LIST_STARTUP_TYPE = new String[]{
            "Blank Page",
            "Home Page",
            "Last visited page"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle("Setting");

        homepageSetupTitle = (TextView) findViewById(R.id.homepage_setup_tit);
        findViewById(R.id.homepage_setup).setOnClickListener(new HomepageSetupClickListener());
        String url = AppController.getInstance().getHomepageUrl();
        // When the stored URL is empty, the title keeps the text from the layout instead of being
        // blanked.
        if(!url.equals("")){
            homepageSetupTitle.setText(url);
        }
        startupPageTitle = (TextView)findViewById(R.id.startup_page_tit);
        // The stored startup type is used directly as an index into LIST_STARTUP_TYPE, so it must
        // stay within 0 to 2.
        startupPageTitle.setText(LIST_STARTUP_TYPE[AppController.getInstance().getStartupPageType()]);
        findViewById(R.id.startup_page).setOnClickListener(new StartupPageClickListener());

        Switch enableHistory = (Switch) findViewById(R.id.enable_history);
        // The saved state is applied before the listener is attached, so this initial setChecked
        // does not write the same value back to AppController.
        enableHistory.setChecked(AppController.getInstance().isEnableHistory());
        enableHistory.setOnCheckedChangeListener(new HistoryToggleListener());
        findViewById(R.id.clear_history).setOnClickListener(new ClearHistoryClickListener());

        createPassword = findViewById(R.id.create_password);
        createPassword.setOnClickListener(new CreatePasswordClickListener());
        configPassword = findViewById(R.id.password_setted);
        findViewById(R.id.change_password).setOnClickListener(new ChangePasswordClickListener());
        findViewById(R.id.forget_password).setOnClickListener(new ForgetPasswordClickListener());
        findViewById(R.id.reset_all).setOnClickListener(new ResetAllClickListener());

        // This must come after createPassword and configPassword are assigned above, because it
        // changes the visibility of both.
        updatePasswordStatus();
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // The emulator is registered as a test device, so ads requested from an emulator are
        // served as test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        mAdView.loadAd(adRequest);
    }

    /**
     * A null password means none has been set, so only the create row is shown; any other value
     * shows the change and forget group instead. resetAll also calls this once its deletion task
     * has finished.
     */
    public void updatePasswordStatus(){
        if(AppController.getInstance().getPassword() == null){
            createPassword.setVisibility(View.VISIBLE);
            configPassword.setVisibility(View.GONE);
        }else {
            createPassword.setVisibility(View.GONE);
            configPassword.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing does not consume the event; the result still comes from the superclass.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    class HomepageSetupClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this, R.style.MyAlertDialogStyle);
            // The dialog field is filled with the current homepage URL, so pressing OK without
            // editing saves the same value again.
            View view = getLayoutInflater().inflate(R.layout.dialog_change_homepage_url, null);
            EditText edit = (EditText)view.findViewById(R.id.url);
            edit.setText(AppController.getInstance().getHomepageUrl());
            builder.setTitle("Set HomePage Url");
            builder.setView(view);
            builder.setNegativeButton("Cancel", null);
            // The EditText itself is handed to the listener and read only when OK is pressed, so
            // the saved value is the text in the field at that moment; Cancel closes without
            // saving.
            builder.setPositiveButton("OK", new SaveHomepageUrlListener(edit));
            builder.show();
        }
        class SaveHomepageUrlListener implements  DialogInterface.OnClickListener{
            final EditText edit;
            SaveHomepageUrlListener(EditText editText){
                edit = editText;
            }
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is stored as typed, with no checks, and the title is then set from the
                // same field; an empty entry is saved as empty and shown as empty.
                AppController.getInstance().setHomepageUrl(edit.getText().toString());
                homepageSetupTitle.setText(edit.getText().toString());
            }
        }
    }
    class StartupPageClickListener implements View.OnClickListener{
        /**
         * Pending choice shared by the two nested listeners. It is reloaded from AppController
         * each time the dialog opens, so a choice left by Cancel is dropped: with stored type 1,
         * tapping Blank Page sets this to 0, Cancel saves nothing, and the next opening starts
         * again at 1.
         */
        private int type;
        @Override
        public void onClick(View v) {
            AlertDialog.Builder b = new AlertDialog.Builder(SettingActivity.this, R.style.MyAlertDialogStyle);
            b.setTitle("Choose New Page Type");
            type = AppController.getInstance().getStartupPageType();
            b.setSingleChoiceItems(LIST_STARTUP_TYPE, type, new StartupPageChoiceListener());
            b.setNegativeButton("Cancel", null);
            b.setPositiveButton("OK", new StartupPageConfirmListener());
            b.show();
        }
        class StartupPageChoiceListener implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each tap in the list only records the row index; nothing is saved until OK.
                type = which;
            }
        }
        class StartupPageConfirmListener implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This saves the pending choice and then shows its label. The choice comes from
                // the single-choice list, so it is always a valid index into LIST_STARTUP_TYPE.
                AppController.getInstance().setStartupPageType(type);
                startupPageTitle.setText(LIST_STARTUP_TYPE[type]);
            }
        }
    }

    class HistoryToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Every flip of the switch is saved at once, with no confirmation step.
            AppController.getInstance().enableHistory(isChecked);
        }
    }
    class ClearHistoryClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this, R.style.MyAlertDialogStyle);
            builder.setMessage("Do you want to clear all browser data in history?");
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("OK", new ClearHistoryConfirmListener());
            builder.show();
        }
        class ClearHistoryConfirmListener implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing history does not change whether history recording is on, so the switch
                // is left as it is.
                AppController.getInstance().getDBConnect().clearAllHistory();
            }

        }
    }
    class CreatePasswordClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            createPassword(SettingActivity.this);
        }
    }
    /**
     * Shows the create-password dialog through the given activity's support fragment manager, with
     * no tag; it needs an AppCompatActivity to get that manager.
     */
    static public void createPassword(AppCompatActivity activity){
            DialogCreatePassword dialog = new DialogCreatePassword();
            dialog.show(activity.getSupportFragmentManager(),
                    null);
    }

    class ChangePasswordClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
                changePassword(SettingActivity.this);
        }
    }
    /**
     * Same pattern as createPassword, using the change-password dialog.
     */
    static public void changePassword(AppCompatActivity activity){
        DialogChangePassword dialog = new DialogChangePassword();
        dialog.show(activity.getSupportFragmentManager(),
                null);
    }

    class ForgetPasswordClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            forgetPassword(SettingActivity.this);
        }
    }
    /**
     * Same pattern as createPassword, using the forget-password dialog.
     */
    static public void forgetPassword(AppCompatActivity activity){
        DialogForgetPassword dialog = new DialogForgetPassword();
        dialog.show(activity.getSupportFragmentManager(),
                null);
    }
    /**
     * Posts the stored email and the password, passed through Request.parse, to the register
     * action. The reset request runs only from this request's success callback, and failure shows
     * an AlertDialog built from the given context, so the context must be one that can show
     * dialogs, such as an activity.
     */
    static public void notSynchronizePass(Context context){
        AppController appController = AppController.getInstance();
        Request request = new Request("https://api.videoapp.example/download/services/app.htm?action=register", true);
        request.put("email", appController.getEmail());
        request.put("password", Request.parse(appController.getPassword()));

        RequestJson.newRequest(request, false, "register", new RegisterRequestListener(context)).request();
    }
    /**
     * Links the register step to the reset step. onRequestStart does nothing, so no progress
     * dialog appears while registering.
     */
    static class RegisterRequestListener implements RequestAdapter{
        final Context context;
        RegisterRequestListener(Context context){
            this.context = context;
        }

        @Override
        public void onRequestStart(String tag, String url) {
        }

        @Override
        public void onRequestSuccess(String tag, String url, String response) {
            // The response body is not read; any success callback moves straight on to the reset
            // request.
            synchronizePass(context);

        }

        @Override
        public void onRequestFail(String tag, String url, String error) {
            AlertDialog.Builder builderAlert = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
            builderAlert.setMessage("Error connect to Internet.\nPlease check your Internet Connection.");
            builderAlert.setPositiveButton("OK", null);
            builderAlert.show();
        }
    }
    /**
     * Sends only the stored email to the reset action, with a timeout of 60*1000, and reports the
     * outcome in a dialog on the given context.
     */
    static public void synchronizePass(final Context context){
        AppController appController = AppController.getInstance();
        Request request = new Request("https://api.videoapp.example/download/services/app.htm?action=reset", true);
        request.put("email", appController.getEmail());
        RequestJson
                .newRequest(request, false, "reset", new RequestAdapter() {
                    // Holds the progress dialog between callbacks: it is created in onRequestStart
                    // and dismissed in both the success and failure paths, so those paths rely on
                    // onRequestStart having run first.
                    ProgressDialog dialog;
                    @Override
                    public void onRequestStart(String tag, String url) {
                        Log.v("App Request", url);
                        dialog = new ProgressDialog(context);
                        dialog.setTitle("Processing");
                        dialog.show();
                    }

                    @Override
                    public void onRequestSuccess(String tag, String url, String response) {
                        AlertDialog.Builder builderAlert = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                        // The response is parsed as JSON into DetailObject, and only its message
                        // field is shown to the user.
                        DetailObject detail = new Gson().fromJson(response, DetailObject.class);
                        builderAlert.setTitle("Notice");
                        builderAlert.setMessage(detail.message);
                        builderAlert.setPositiveButton("OK", null);
                        builderAlert.show();
                        dialog.dismiss();
                    }

                    @Override
                    public void onRequestFail(String tag, String url, String error) {
                        AlertDialog.Builder builderAlert = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                        builderAlert.setMessage("Error connect to Internet.\nPlease check your Internet Connection.");
                        builderAlert.setPositiveButton("OK", null);
                        builderAlert.show();
                        dialog.dismiss();
                    }
                })
                .timeout(60*1000)
                .request();
    }

    class ResetAllClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            resetAll(SettingActivity.this);
        }
    }
    /**
     * Asks for confirmation first; Cancel closes the dialog without changing anything. Reset All
     * removes the stored password and email, then runs the task below to delete the private files
     * and their records.
     */
    static public void resetAll(final AppCompatActivity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        builder.setTitle("Warning");
        builder.setMessage("Your private data will be removed. Do you want continue to reset?");
        builder.setPositiveButton("Reset All", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The credentials are removed on the UI thread before the task starts, so they are
                // gone even if deleting the files later fails.
                AppController.getInstance().removePassword();
                AppController.getInstance().removeEmail();
                // Remove all private videos
                new DeleteAllPrivateDataTask().execute();

            }
            // onPreExecute and onPostExecute run on the UI thread around doInBackground, which
            // runs on a worker thread; the progress dialog covers the whole deletion.
            class DeleteAllPrivateDataTask extends AsyncTask<Void, Void, Void>{
                ProgressDialog dialog;
                @Override
                protected void onPreExecute() {
                    dialog = new ProgressDialog(activity);
                    // The dialog cannot be dismissed by the user, so the screen stays blocked
                    // until onPostExecute dismisses it.
                    dialog.setCancelable(false);
                    dialog.setTitle("Delete Private Video");
                    dialog.show();
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try{
                        // Status 1 marks the private downloads
                        for(ItemDownload item : AppController.getInstance().getDBConnect().getAllItemDownloads(1)){
                            // The result of delete is ignored, so a file that is already missing
                            // does not stop the loop. If any exception is thrown, the database
                            // rows are left in place and the exception is only printed.
                            File file = new File(item.getPath());
                            file.delete();
                        }
                        AppController.getInstance().getDBConnect().deleteAllItemDownloads(1);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    dialog.dismiss();
                    // Only these two activity types are refreshed; any other caller still gets the
                    // success dialog but updates nothing itself.
                    if(activity instanceof VideoManagerActivity){
                        ((VideoManagerActivity)activity).updateUIreset();
                    }else if(activity instanceof SettingActivity){
                        ((SettingActivity)activity).updatePasswordStatus();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
                    // Yes opens the create-password dialog, in the same way as the static
                    // createPassword helper; No just closes this dialog.
                    builder.setMessage("Reset Success.\nDo you want to create new password?");
                    builder.setPositiveButton("Yes", new ResetSuccessListener());
                    builder.setNegativeButton("No", null);
                    builder.show();
                    super.onPostExecute(aVoid);
                }
                class ResetSuccessListener implements DialogInterface.OnClickListener{
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogCreatePassword createDialog = new DialogCreatePassword();
                        createDialog.show(activity.getSupportFragmentManager(),
                                null);
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

}
