/*
 * Runs downloads as TaskDownload AsyncTasks on the shared thread pool, at most three at once, and
 * mirrors each task's progress in DBConnect's downloads table. Startup reloads every unfinished
 * row as a queued task; later work arrives as JSON in a PUT intent, and cancel requests name a
 * task by index. popDownload starts waiting tasks while slots remain, and startDownload marks each
 * one running and broadcasts START. completedDownload records the result, broadcasts SUCCESS when
 * the download succeeded, frees the slot and starts the next task. The task list and the slot
 * counter change only from onCreate, onStartCommand and the tasks' main-thread callbacks.
 */
package com.gardefen.downloadvideo.mydownloader.download;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gardefen.downloadvideo.mydownloader.model.ItemDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadService extends Service {
    // ACTION TYPE
    public static final String ACTION_PUT_DOWNLOAD = "com.gardefen.downloadvideo.mydownloader.service.download.PUT";
    public static final String ACTION_START_DOWNLOAD = "com.gardefen.downloadvideo.mydownloader.service.download.START";
    public static final String ACTION_UPDATE_DOWNLOAD = "com.gardefen.downloadvideo.mydownloader.service.download.UPDATE";
    public static final String ACTION_SUCCESS_DOWNLOAD = "com.gardefen.downloadvideo.mydownloader.service.download.SUCCESS";
    public static final String ACTION_CANCEL_DOWNLOAD = "com.gardefen.downloadvideo.mydownloader.service.download.CANCEL";
    // CONFIG
    private static final int NUMBER_THREAD_DOWNLOAD_CONCURRENT = 3;
    // DATABASE HANDLER
    private DBConnect dbConnect;
    // DOWNLOAD VARIANT
    private ArrayList<TaskDownload> listTasks;
    /**
     * Slots in use: popDownload adds one for each task it starts, and completedDownload and the
     * running branch of cancelDownload each give one back; popDownload compares this count with
     * NUMBER_THREAD_DOWNLOAD_CONCURRENT.
     */
    private int currentDownload = 0;
    /**
     * Returned by onBind so that a client in the same process can call getService on it.
     */
    private final IBinder downloadServiceBinder = new DownloadServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // return binder for bound clients
        return downloadServiceBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // init database handler
        dbConnect = new DBConnect(getApplicationContext());
        List<ItemDownload> listItemDownload = dbConnect.getAllItemDownloads();
        listTasks = new ArrayList<>();
        // divide items on database
        for (ItemDownload item : listItemDownload) {
            // Rows at 2 finished earlier and are skipped. A row still at 1 was running when the
            // service last stopped, so it goes back to 0, because popDownload only starts rows at
            // 0.
            if (item.getProgress() != 2) {
                // one item was downloading at moment
                if (item.getProgress() == 1) {
                    item.setProgress(0);
                    dbConnect.updateItemDownload(item);
                }
                // accept when the task not finished
                listTasks.add(new StartupDownloadTask(item));
                currentDownload = 0;
            }
        }
        // start all download task
        popDownload();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service can receive a null intent; there is nothing to do then except
        // stay sticky.
        if (intent == null) {
            return START_STICKY;
        }

        if (intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals(ACTION_PUT_DOWNLOAD)) {
                // The "detail" extra must hold an ItemDownload as JSON.
                putToDownload(intent.getStringExtra("detail"));
            } else if (action.equals(ACTION_UPDATE_DOWNLOAD)) {
                // nothing to do
            } else if (action.equals(ACTION_SUCCESS_DOWNLOAD)) {
                // nothing to do
            } else if (action.equals(ACTION_CANCEL_DOWNLOAD)) {
                // A missing "index" extra defaults to -1, which cancelDownload ignores.
                cancelDownload(intent.getIntExtra("index", -1));
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * create Download Thread
     */
    private void putToDownload(String detail) {
        // create new item object
        Gson gson = new Gson();
        ItemDownload item = gson.fromJson(detail, ItemDownload.class);
        // create new Task Asynctask
        TaskDownload task = new NewDownloadTask(item);
        // add item to database
        if (dbConnect.containItemDownload(item.getUrl())) {
            // A URL already in the table, finished or not, is refused and no task is queued.
            Toast.makeText(this, "This video was Downloaded!", Toast.LENGTH_SHORT).show();
        } else {
            // The new row id is stored on the same item object the task already holds, so later
            // updates and the delete in cancelDownload match this row.
            item.setId(dbConnect.addItemDownload(item));
            listTasks.add(task);
            // start all download task
            popDownload();
        }
    }

    /*
     * Start a download job
     * */
    private void startDownload(TaskDownload task) {
        // executeOnExecutor runs onPreExecute, and therefore this method, before it returns.
        // Setting 1 here keeps popDownload's current loop and later passes from starting the same
        // task again.
        task.getItemDownload().setProgress(1);
        dbConnect.updateItemDownload(task.getItemDownload());
        Toast.makeText(getApplicationContext(), "Start downloading video :\n" + task.getItemDownload().getName(), Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(ACTION_START_DOWNLOAD);
        // Listeners tell tasks apart by this index, the same value that cancelDownload searches
        // for.
        intent.putExtra("index", task.getIndex());
        sendBroadcast(intent);
    }

    /*
     * Finish downloading
     * */
    private void completedDownload(TaskDownload task) {
        // update progress download
        currentDownload--;
        // A failed download waits again, so the next start of the service retries it like an
        // interrupted one.
        task.getItemDownload().setProgress(task.isFailed() ? 0 : 2);
        dbConnect.updateItemDownload(task.getItemDownload());
        Toast.makeText(getApplicationContext(), (task.isFailed() ? "Download failed" : "Download completed") + " :\n" + task.getItemDownload().getName(), Toast.LENGTH_SHORT).show();

        // A failed download sends no broadcast; only the toast reports it.
        if (!task.isFailed()) {
            // notify listeners that the download finished
            Intent intent = new Intent(ACTION_SUCCESS_DOWNLOAD);
            intent.putExtra("index", task.getIndex());
            intent.putExtra("size", task.getItemDownload().getSize());
            sendBroadcast(intent);
        }
        // fetch new task into queue
        listTasks.remove(task);
        // The task leaves the list first because a failed task is back at 0, and popDownload would
        // otherwise try to start it again, while an AsyncTask can be executed only once.
        popDownload();
    }

    /*
     * execute a task download thread from queue
     * */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void popDownload() {
        // execute download queue
        if (currentDownload < NUMBER_THREAD_DOWNLOAD_CONCURRENT) {
            // The inner check stops starting tasks once the limit is reached. With 1 running and
            // five waiting, two more start, the count reaches 3, and the other three stay at 0.
            // Starting a task does not change listTasks, so the loop can carry on.
            for (TaskDownload task : listTasks) {
                if (task.getItemDownload().getProgress() == 0) {
                    if (currentDownload < NUMBER_THREAD_DOWNLOAD_CONCURRENT) {
                        currentDownload++;
                        task.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                DownloadService.this
                        );
                    }
                }
            }
        }
    }

    /*
    * Handler cancel a download job
    * */
    private void cancelDownload(int index) {
        if (index == -1) {
            return;
        }
        // find task on list
        TaskDownload task = null;
        Iterator<TaskDownload> it = listTasks.iterator();
        // Takes the first task with a matching index; finished tasks have already left the list,
        // so only waiting or running tasks can match.
        while (it.hasNext()) {
            TaskDownload candidate = it.next();
            if (candidate.getIndex() == index) {
                task = candidate;
                break;
            }
        }
        if (task == null) {
            return;
        }
        ItemDownload item = task.getItemDownload();
        // cancel task download thread
        task.cancelDownload();
        // remove from database
        dbConnect.deleteItemDownload(item);
        // Only a running task holds a slot and may have written part of its file. So only in that
        // case is the count lowered, the file deleted and the queue refilled; a waiting task is
        // simply dropped from the list.
        if (item.getProgress() == 1) {
            currentDownload--;
            new File(task.getItemDownload().getPath()).delete();
            Toast.makeText(getApplicationContext(), "Download was cancelled :\n" + task.getItemDownload().getName(), Toast.LENGTH_SHORT).show();
            try {
                listTasks.remove(task);
                // fetch new task into queue
                popDownload();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            listTasks.remove(task);
        }
    }

    /*
    * Class handle download task
    * Create a new task
    * */
    class NewDownloadTask extends TaskDownload {

        NewDownloadTask(ItemDownload item) {
            super(item);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work. onPostExecute also runs on the
            // main thread, which keeps all queue bookkeeping on one thread.
            startDownload(this);
        }

        @Override
        protected void onPostExecute(Void result) {
            completedDownload(this);
        }
    }

    /*
    * Class handle download task
    * Restored from database at startup
    * */
    class StartupDownloadTask extends TaskDownload {

        /**
         * Built in onCreate for rows restored from the database; it shares the same start and
         * finish handling as NewDownloadTask.
         */
        StartupDownloadTask(ItemDownload item) {
            super(item);
        }

        @Override
        protected void onPreExecute() {
            startDownload(this);
        }

        @Override
        protected void onPostExecute(Void result) {
            completedDownload(this);
        }
    }

    /*
    * Binder giving bound clients access to the service
    * */
    public class DownloadServiceBinder extends Binder {

        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
