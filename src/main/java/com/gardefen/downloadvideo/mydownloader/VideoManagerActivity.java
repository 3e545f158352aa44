/*
 * Lists downloaded videos and switches between a public set and a private set that sits behind a
 * password. The spinner position is used directly as the mode for the database query and the
 * adapter. The adapter's current mode is what the menu, the broadcast receiver and the spinner
 * listener all compare against. Choosing private goes through the create-password or
 * confirm-password dialog before the list is swapped, and a successful confirmation is remembered
 * for the rest of the activity's life. Download start, progress and finish broadcasts update the
 * rows only between onResume and onPause.
 */
package com.gardefen.downloadvideo.mydownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.dialog.DialogConfirmPassword;
import com.gardefen.downloadvideo.mydownloader.dialog.DialogCreatePassword;
import com.gardefen.downloadvideo.mydownloader.download.DownloadService;
import com.gardefen.downloadvideo.mydownloader.download.ListClipDownloadAdapter;
import com.gardefen.downloadvideo.mydownloader.model.ItemDownload;
import com.gardefen.downloadvideo.mydownloader.setting.SettingActivity;

public class VideoManagerActivity extends AppCompatActivity {

    /**
     * Mode values match spinner positions: "Public" is position 0 and "Private" is position 1, so
     * a selected position is used as a mode without conversion.
     */
    private final static int MODE_PUBLIC = 0;
    private final static int MODE_PRIVATE = 1;

    private ListView listView;
    private ListClipDownloadAdapter adapter;
    private Spinner spinner;

    /**
     * This flag is set once the confirm dialog succeeds and is never cleared here. Later switches
     * to private in the same activity therefore skip the prompt, even after updateUIreset.
     */
    private boolean isVerifyPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_manager);


        listView = (ListView) findViewById(R.id.list_video);

        // The list always starts in public mode, loaded from the database with mode 0.
        adapter = new ListClipDownloadAdapter(VideoManagerActivity.this, AppController.getInstance().getDBConnect().getAllItemDownloads(MODE_PUBLIC), MODE_PUBLIC);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new VideoItemClickListener());


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);

        spinner = (Spinner)findViewById(R.id.video_mode);
        spinner.setAdapter(new ArrayAdapter<String>(VideoManagerActivity.this, R.layout.item_mode, new String[]{"Public", "Private"}));
        spinner.setOnItemSelectedListener(new ModeSpinnerListener());

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Ad requests made on the emulator are marked as test requests.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        mAdView.loadAd(adRequest);

    }


    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.ACTION_START_DOWNLOAD);
        filter.addAction(DownloadService.ACTION_UPDATE_DOWNLOAD);
        filter.addAction(DownloadService.ACTION_SUCCESS_DOWNLOAD);

        // The receiver is registered here and unregistered in onPause, so each unregister matches
        // an earlier register. Row updates arrive only while the activity is in the foreground.
        registerReceiver(downloadReceiver, filter);

    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(downloadReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_private_download, menu);

        // With no stored password, create is the only password entry shown. With a password,
        // create is hidden, change is shown only in private mode, and forget is shown only when an
        // email is stored. Mode switches call supportInvalidateOptionsMenu so these rules are
        // re-applied for the new mode.
        if(AppController.getInstance().getPassword() == null){
            menu.findItem(R.id.action_change_password).setVisible(false);
            menu.findItem(R.id.action_forget_password).setVisible(false);
        } else{
            menu.findItem(R.id.action_create_password).setVisible(false);

            if(adapter.getMode() == MODE_PUBLIC){
                menu.findItem(R.id.action_change_password).setVisible(false);
            }

            if(AppController.getInstance().getEmail() == null){
                menu.findItem(R.id.action_forget_password).setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_create_password:
                SettingActivity.createPassword(VideoManagerActivity.this);

                break;
            case R.id.action_change_password:
                SettingActivity.changePassword(VideoManagerActivity.this);
                break;
            case R.id.action_forget_password:
                SettingActivity.forgetPassword(VideoManagerActivity.this);
                break;
            case R.id.action_reset_factory:
                SettingActivity.resetAll(VideoManagerActivity.this);
                break;
        }
        // Handled items still fall through to the superclass result instead of returning true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the list to public mode with freshly loaded data and rebuilds the menu. When the
     * list is already public it does nothing.
     */
    public void updateUIreset(){

            if(adapter.getMode() != MODE_PUBLIC){
                adapter.changeData(MODE_PUBLIC, AppController.getInstance().getDBConnect().getAllItemDownloads(MODE_PUBLIC));
                // This selection re-enters the spinner listener with position 0, which finds the
                // adapter already public and stops.
                spinner.setSelection(MODE_PUBLIC);
                supportInvalidateOptionsMenu();
            }

    }

    private final BroadcastReceiver downloadReceiver = new DownloadStatusReceiver();

    /**
     * Finds the item by the id in the "index" extra, which is -1 when absent. A row is touched
     * only when the item is found and its mode matches the mode the list is showing.
     */
    class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals(DownloadService.ACTION_UPDATE_DOWNLOAD)){
                int index = intent.getIntExtra("index", -1);
                // Byte counts become megabytes. For example, 5242880 downloaded of 10485760 gives
                // 5.0 of 10.0, and the percent below comes out as 50.
                float download = intent.getIntExtra("downloaded", 0) / 1024f / 1024f;
                float total = intent.getIntExtra("size", 0) / 1024f / 1024f;

                ItemDownload i = adapter.getItemByID(index);
                if(i != null && i.getMode() == adapter.getMode()) {

                    int percent = (int) (100f * download / total);

                    // list children only cover the visible rows
                    View v = listView.getChildAt(adapter.getData().indexOf(i) - listView.getFirstVisiblePosition());
                    // Rows are updated in place rather than by reloading the list. For example,
                    // data index 7 with first visible position 5 maps to child 2. A row scrolled
                    // out of view yields null and is skipped.
                    if (v != null) {
                        TextView downItem = ( (TextView) v.findViewById(R.id.item_clip_local_progress_title) );
                        downItem.setText(String.format("%.1fMB/%.1fMB", download, total));

                        ( (ProgressBar)v.findViewById( R.id.item_clip_local_downloadprogress ) ).setProgress(percent);
                    }
                }


            } else if(action.equals(DownloadService.ACTION_SUCCESS_DOWNLOAD)){

                int index = intent.getIntExtra("index", -1);
                // In finish broadcasts "size" is read as a float and stored as is, unlike the int
                // byte count carried by update broadcasts.
                float sizeInMB = intent.getFloatExtra("size", 0);

                ItemDownload i = adapter.getItemByID(index);

                if(i != null && i.getMode() == adapter.getMode()){
                    int pos = adapter.getData().indexOf(i);

                    // Progress 2 marks a finished item, which is the state the click listener
                    // requires before playing the file.
                    adapter.getItem(pos).setProgress(2);
                    adapter.getItem(pos).setSize(sizeInMB);

                    adapter.notifyDataSetInvalidated();
                }

            } else if(action.equals(DownloadService.ACTION_START_DOWNLOAD)){

                ItemDownload downloadStarted = adapter.getItemByID(intent.getIntExtra("index", -1));
                if( downloadStarted != null && downloadStarted.getMode() == adapter.getMode()){
                    // Progress 1 marks an item whose download has started; the invalidate that
                    // follows redraws the rows.
                    adapter.getItem(adapter.getData().indexOf(downloadStarted)).setProgress(1);

                    adapter.notifyDataSetInvalidated();

                }
            }
        }
    }



    /**
     * Opens the player only for finished items (progress 2), passing the stored path. Clicks on
     * any other row are ignored.
     */
    class VideoItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ItemDownload item = (ItemDownload) parent.getItemAtPosition(position);

            if(item.getProgress() == 2){
                Intent video = new Intent(VideoManagerActivity.this, VideoPlayerActivity.class);
                video.putExtra("path", item.getPath());
                startActivity(video);
            }
        }
    }

    class ModeSpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Picking private with no stored password opens the create dialog and snaps back to
            // public. With a password but no confirmation yet, it snaps back and leaves the switch
            // to the confirm dialog's callback. Once confirmed, it switches at once. Picking
            // public reloads only if the mode differs.
            int mode = position;

            if(mode == MODE_PRIVATE){
                if(AppController.getInstance().getPassword() == null){
                    new DialogCreatePassword().show(getSupportFragmentManager(), null);
                    // Selecting position 0 re-enters this listener, and the public branch finds
                    // nothing to change.
                    spinner.setSelection(MODE_PUBLIC);
                } else {
                    if(!isVerifyPassword){
                        spinner.setSelection(MODE_PUBLIC);
                        DialogConfirmPassword.newInstance(new ModePasswordCallback(mode)).show(getSupportFragmentManager(), null);
                    } else{

                        // The mode comparison stops the re-entry caused by setSelection(mode) from
                        // loading the data a second time.
                        if(mode != adapter.getMode()){
                            adapter.changeData(mode, AppController.getInstance().getDBConnect().getAllItemDownloads(mode));
                            spinner.setSelection(mode);
                            supportInvalidateOptionsMenu();
                        }
                    }
                }
            } else {
                if(mode != adapter.getMode()){
                    adapter.changeData(mode, AppController.getInstance().getDBConnect().getAllItemDownloads(mode));
                    spinner.setSelection(mode);
                    supportInvalidateOptionsMenu();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        /**
         * Carries the requested mode into the confirm dialog's callbacks.
         */
        class ModePasswordCallback implements DialogConfirmPassword.OnPassword{
            final int mode;
            ModePasswordCallback(int i){
                mode = i;
            }

            @Override
            public void onPasswordSuccess() {
                // The flag is set before the swap, so the spinner event raised by
                // setSelection(mode) takes the verified branch. There the mode check finds nothing
                // left to do.
                isVerifyPassword = true;

                if(mode != adapter.getMode()){
                    adapter.changeData(mode, AppController.getInstance().getDBConnect().getAllItemDownloads(mode));
                    spinner.setSelection(mode);
                    supportInvalidateOptionsMenu();
                }

            }

            @Override
            public void onPasswordCancel() {
                // On cancel the list stays public. The spinner was already moved back when the
                // dialog opened, so this repeats that selection.
                spinner.setSelection(MODE_PUBLIC);
            }
        }
    }
}
