/*
 * Runs one download in the background on behalf of a service. It streams the item's URL into the
 * item's file path and keeps a foreground notification updated with the percentage. It also
 * broadcasts progress and ends with a success or failure notification. The service is passed as
 * the task's only parameter and provides notifications and broadcasts. cancelDownload sets a flag
 * checked on every read and also cancels the task.
 */
package com.gardefen.downloadvideo.mydownloader.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.VideoManagerActivity;
import com.gardefen.downloadvideo.mydownloader.model.ItemDownload;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class TaskDownload extends AsyncTask<DownloadService, Void, Void> {
    private ItemDownload item;
    /**
     * Volatile because cancelDownload runs on another thread than the read loop that checks it.
     */
    private volatile boolean isCancel=false;
    private boolean isFailed=false;
    public TaskDownload(ItemDownload item){
        this.item=item;
    }
    public ItemDownload getItemDownload(){
        return item;
    }
    public int getIndex(){
        return item.getId();
    }
    /**
     * True when the download ended in an IOException; the service then keeps the item waiting.
     */
    public boolean isFailed(){
        return isFailed;
    }
    /**
     * The flag covers a cancel seen between reads, while cancel(true) also interrupts the task's
     * thread.
     */
    public void cancelDownload(){
        isCancel=true;
        cancel(true);
    }
    @Override
    protected Void doInBackground(DownloadService... params) {
        Log.v("XMOB", "Download id :" + item.getId());
        // Exactly one service is expected; calling execute with none makes this index throw.
        DownloadService service=params[0];
        try {
            URL url = new URL(item.getUrl());
            URLConnection connection=url.openConnection();
            connection.connect();

            // The result is -1 when the server sends no length. The percentage below is then
            // meaningless, and the size is set again from the bytes read once the file is complete.
            int fileLength= connection.getContentLength();
            // Bytes to megabytes, e.g. 10,485,760 gives 10.0.
            item.setSize(fileLength/1024.0f/1024.0f);

            NotificationManager nm=(NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(service);
            Intent intent = new Intent(service, VideoManagerActivity.class);
            intent.putExtra("tag","download");
            PendingIntent returnUiIntent = PendingIntent.getActivity(service.getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(returnUiIntent).setContentTitle(item.getName())
                    .setContentText("Downloading")
                    .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                    .setContentInfo("0%");
            mBuilder.setOngoing(true);
            // The record id doubles as notification id, so later notify calls with it replace this
            // notification.
            service.startForeground(item.getId(), mBuilder.build());

            InputStream input=new BufferedInputStream(connection.getInputStream());
            OutputStream output=new FileOutputStream(new File(item.getPath()));
            // Reads are up to 4096 bytes, so at most 25 × 4096 = 102,400 bytes pass between
            // progress updates.
            byte []data=new byte[4096];
            int total=0;
            int count;
            // progress is published once every 25 reads
            int readsUntilUpdate=25;
            while((count=input.read(data))!=-1){
                // A cancel closes both streams and returns at once, leaving the partial file and
                // posting no final notification.
                if(this.isCancel){
                    service.stopForeground(true);
                    input.close();
                    output.close();
                    return null;
                }
                total+=count;
                readsUntilUpdate--;
                if(readsUntilUpdate<=0){
                    // Example: 5,242,880 of 10,485,760 bytes gives 50.
                    int progress=(int)(((float)total)/fileLength*100);
                    mBuilder.setProgress(100,progress,false).setContentInfo(progress+"%");
                    nm.notify(item.getId(),mBuilder.build());

                    // Carries the record id, bytes read so far and the reported total length.
                    Intent it=new Intent(DownloadService.ACTION_UPDATE_DOWNLOAD);
                    it.putExtra("index", item.getId());
                    it.putExtra("downloaded",total);
                    it.putExtra("size",fileLength);
                    service.sendBroadcast(it);
                    readsUntilUpdate=25;
                }
                // The published total already includes this read, which is written only after the
                // update.
                output.write(data,0,count);
            }
            output.flush();
            output.close();
            input.close();
            // Replaces the size taken from the header with the bytes actually read.
            item.setSize(total/1024.0f/1024.0f);

        } catch (IOException e) {
            e.printStackTrace();
            isFailed=true;
        }
        // This is reached after both success and IOException; the notification tells them apart.
        service.stopForeground(true);
        if(isCancel){
            // a cancel that interrupted a read ends as one seen in the loop, with no notification
            return null;
        }
        // Reuses the record id as notification id, plays the default sound, disappears when tapped
        // and reopens the manager with tag "download".
        NotificationManager nm=(NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(service);
        Intent intent = new Intent(service, VideoManagerActivity.class);
        intent.putExtra("tag","download");
        PendingIntent returnUiIntent=PendingIntent.getActivity(service.getApplicationContext(),0,intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setContentIntent(returnUiIntent).setContentTitle(item.getName())
                .setSound(soundUri)
                .setAutoCancel(true)
                .setContentText(isFailed ? "Download failed" : "Download success")
                .setSmallIcon(R.drawable.ic_file_download_white_24dp);
        nm.notify(item.getId(),mBuilder.build());
        return null;
    }
}
