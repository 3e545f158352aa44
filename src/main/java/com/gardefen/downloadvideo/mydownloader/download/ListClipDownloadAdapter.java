/*
 * Binds a list of download records to list rows, showing each as waiting, downloading or finished,
 * and offers per-row actions to delete a record or move its finished file between public and
 * private storage. The activity supplies the layout inflater and the context for dialogs and
 * service calls. changeData swaps the mode and list together and redraws. Row buttons get listener
 * objects bound to that row's item. Each action confirms in a dialog, then deletes or renames the
 * file, updates the record through the app's database connection and removes the item from the
 * shown list. Several dialogs are built in one shared builder field, which each of them assigns
 * anew before showing.
 */
package com.gardefen.downloadvideo.mydownloader.download;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.AppController;
import com.gardefen.downloadvideo.mydownloader.VideoManagerActivity;
import com.gardefen.downloadvideo.mydownloader.model.ItemDownload;
import com.gardefen.downloadvideo.mydownloader.setting.SettingActivity;

import java.io.File;
import java.util.List;

public class ListClipDownloadAdapter extends BaseAdapter {
    /**
     * Used to inflate rows, build dialogs and start the download service.
     */
    private VideoManagerActivity activity;
    /**
     * Actions remove items from this same List object, so a caller holding it, or the result of
     * getData, sees the removals.
     */
    private List<ItemDownload>data;
    /**
     * 0 labels rows public in the status text and any other value private, while the lock button
     * acts as in the private list only for 1.
     */
    private int mode;
    /**
     * Caches a row's subviews in its tag so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder{
        public ImageView thumbnail;
        public TextView status;
        public TextView progress;
        public TextView contentTitle;
        public ImageView statusImage;
        public ImageView mode;
    }
    public ListClipDownloadAdapter(VideoManagerActivity activity, List<ItemDownload>data, int mode){
        this.data=data;
        this.activity=activity;
        this.mode=mode;
    }
    /**
     * Mode and list are set before the redraw so the new rows use the matching mode.
     */
    public void changeData(int mode, List<ItemDownload>data){
        this.mode=mode;
        this.data=data;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The position comes from the list view and must be below getCount.
        ItemDownload item=data.get(position);
        ViewHolder holder;
        // A row is inflated only when no recycled view is given, and setTag stores its holder for
        // later reuse.
        if(convertView==null){
            holder=new ViewHolder();
            convertView=activity.getLayoutInflater().inflate(R.layout.item_clip_download, parent,false);
            holder.contentTitle=(TextView)convertView.findViewById(R.id.item_clip_local_title);
            holder.thumbnail=(ImageView)convertView.findViewById(R.id.item_clip_local_images);
            holder.status=(TextView)convertView.findViewById(R.id.item_clip_local_status_title);
            holder.progress=(TextView)convertView.findViewById(R.id.item_clip_local_progress_title);
            holder.mode=(ImageView)convertView.findViewById(R.id.item_clip_local_mode);
            holder.statusImage=(ImageView)convertView.findViewById(R.id.item_clip_download_status);
            // The progress bar is not kept in the holder; it is set up once per inflated row on a
            // 0 to 100 scale with the secondary progress drawn full.
            ProgressBar progressBar=(ProgressBar)convertView.findViewById(R.id.item_clip_local_downloadprogress);
            progressBar.setMax(100);
            progressBar.setSecondaryProgress(100);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        holder.contentTitle.setText(item.getName());
        // The progress field acts as a state: 2 finished, 0 waiting, anything else downloading. A
        // finished row shows its size to one decimal, e.g. 12.345 gives "12.3MB - public", hides
        // the progress block and shows the lock button.
        if(item.getProgress()==2){
            if(mode==0)
                holder.status.setText(String.format("%.1fMB - public",item.getSize()));
            else
                holder.status.setText(String.format("%.1fMB - private",item.getSize()));
            holder.statusImage.setImageResource(R.drawable.ic_play_circle_filled_white_36dp);
            // Visibility is set in every branch because a recycled row may still carry the
            // previous item's state.
            convertView.findViewById(R.id.item_clip_local_progress).setVisibility(View.GONE);
            convertView.findViewById(R.id.item_clip_local_mode).setVisibility(View.VISIBLE);
        }else if(item.getProgress()==0){
            holder.statusImage.setImageResource(R.drawable.ic_cloud_queue_white_36dp);
            holder.status.setText("Wait");
            convertView.findViewById(R.id.item_clip_local_progress).setVisibility(View.GONE);
            convertView.findViewById(R.id.item_clip_local_mode).setVisibility(View.GONE);
        }else{
            holder.statusImage.setImageResource(R.drawable.ic_file_download_white_36dp);
            holder.status.setText("Downloading");
            convertView.findViewById(R.id.item_clip_local_progress).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.item_clip_local_mode).setVisibility(View.GONE);
        }
        if(mode==0)
            holder.mode.setImageResource(R.drawable.ic_action_not_secure);
        else
            holder.mode.setImageResource(R.drawable.ic_action_secure);
        // In the private list the lock offers a move to public, elsewhere a move to private. The
        // listener is replaced on every bind so a recycled row acts on its current item.
        if (mode==1) {
            holder.mode.setImageResource(R.drawable.ic_lock_black_24dp);
            holder.mode.setOnClickListener(new PublicClickListener(item));
        }else {
            holder.mode.setImageResource(R.drawable.ic_lock_open_black_24dp);
            holder.mode.setOnClickListener(new PrivateClickListener(item));
        }
       // Rebound on each bind for the same reason as the lock listener.
       convertView.findViewById(R.id.item_clip_local_option).setOnClickListener(new DeleteClickListener(item));
        return convertView;
    }
    /**
     * Asks for confirmation before anything is deleted.
     */
    class DeleteClickListener implements View.OnClickListener{
        final ItemDownload item;
        DeleteClickListener(ItemDownload item){
            this.item=item;
        }

        @Override
        public void onClick(View v) {
            final AlertDialog.Builder builder=new AlertDialog.Builder(activity,R.style.MyAlertDialogStyle);
            builder.setMessage("Do you want to delete file:"+item.getName()+"?");
            builder.setNegativeButton("Cancel",null);
            builder.setPositiveButton("Yes",new ConfirmDeleteListener());
            builder.show();
        }
        class ConfirmDeleteListener implements DialogInterface.OnClickListener{

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // An unfinished download is first cancelled by sending its record id to the
                // download service. In both branches the item then leaves the list, its database
                // row is deleted and its file removed, in that order; an exception stops the
                // remaining steps but keeps those already done.
                if (item.getProgress() != 2) {
                    try {
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.setAction(DownloadService.ACTION_CANCEL_DOWNLOAD);
                        intent.putExtra("index", item.getId());
                        activity.startService(intent);
                        data.remove(item);
                        AppController.getInstance().getDBConnect().deleteItemDownload(item);
                        File file = new File(item.getPath());
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        data.remove(item);
                        AppController.getInstance().getDBConnect().deleteItemDownload(item);
                        File file = new File(item.getPath());
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Redraws even when an exception cut the steps short.
                notifyDataSetChanged();
            }
        }
    }
    class PrivateClickListener implements View.OnClickListener{

        final ItemDownload item;
        PrivateClickListener(ItemDownload item){
            this.item=item;
        }

        @Override
        public void onClick(View v) {
            // With no password set, the user is offered password creation instead of the move.
            if(AppController.getInstance().getPassword()==null){
                AlertDialog.Builder builder=new AlertDialog.Builder(activity,R.style.MyAlertDialogStyle);
                builder.setMessage("You have to create password to use Private Video Mode.\nDo you want to create password, now?");
                builder.setNegativeButton("Cancel", null);
                builder.setPositiveButton("Create", new CreatePasswordListener());
                builder.show();
            }else {
                builder=new AlertDialog.Builder(activity,R.style.MyAlertDialogStyle);
                builder.setMessage("Do you want to private this video?");
                builder.setNegativeButton("No", null);
                builder.setPositiveButton("Yes",new MoveToPrivateListener());
                builder.show();
            }
        }
        /**
         * Moves a file into private storage once the user confirms.
         */
        class MoveToPrivateListener implements DialogInterface.OnClickListener{

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    File file = new File(item.getPath());
                    // private files are stored under their id, without extension
                    String path=AppController.rootDirectory+"/"+item.getId();
                    // A file that can't be moved, e.g. to another volume, keeps its path, mode and row.
                    if(!file.renameTo(new File(path))){
                        cannotMove();
                        return;
                    }
                    // The record changes only after the rename succeeds, so the stored path and
                    // mode match where the file is. The item is then dropped from the list shown.
                    item.setPath(path);
                    item.setMode(1);
                    AppController.getInstance().getDBConnect().updateItemDownload(item);
                    data.remove(item);
                    notifyDataSetChanged();
                    AlertDialog.Builder builder=new AlertDialog.Builder(activity,R.style.MyAlertDialogStyle);
                    builder.setMessage("Video is moved to PRIVATE mode.");
                    builder.setNegativeButton("OK",null);
                    builder.show();
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        }
        /**
         * Only opens password creation; no move happens in this click.
         */
        class CreatePasswordListener implements DialogInterface.OnClickListener{

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingActivity.createPassword(activity);
            }
        }
    }
    class PublicClickListener implements View.OnClickListener{
        final ItemDownload item;
        PublicClickListener(ItemDownload item){
            this.item=item;
        }
        @Override
        public void onClick(View v) {
            // Uses the shared builder field.
            builder=new AlertDialog.Builder(activity,R.style.MyAlertDialogStyle);
            builder.setMessage("Do you want to public this video?");
            builder.setNegativeButton("No",null);
            builder.setPositiveButton("Yes",new MoveToPublicListener());
            builder.show();
        }
        /**
         * Moves a private file back into public storage once the user confirms.
         */
        class MoveToPublicListener implements DialogInterface.OnClickListener{

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    File file = new File(item.getPath());
                    // The file is renamed to name plus ".mp4", or to name, "-", id plus ".mp4" where
                    // another public video already has that name.
                    String path=AppController.rootDirectory+"/"+item.getName()+".mp4";
                    // Example: a video named "clip" with id 7 becomes clip.mp4, or clip-7.mp4 when
                    // clip.mp4 already exists.
                    if(new File(path).exists())
                        path=AppController.rootDirectory+"/"+item.getName()+"-"+item.getId()+".mp4";
                    if(!file.renameTo(new File(path))){
                        cannotMove();
                        return;
                    }
                    // Same order as the private move: record update, list removal and redraw
                    // follow only a successful rename.
                    item.setPath(path);
                    item.setMode(0);
                    AppController.getInstance().getDBConnect().updateItemDownload(item);
                    data.remove(item);
                    notifyDataSetChanged();
                    builder=new AlertDialog.Builder(activity,R.style.MyAlertDialogStyle);
                    builder.setMessage("Video is moved to PUBLIC mode.");
                    builder.setNegativeButton("OK",null);
                    builder.show();
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        }

    }

    @Override
    public int getCount() {
        // Counts the list currently shown, which shrinks as actions remove items.
        return data.size();
    }
    public int getMode(){
        return mode;
    }
    @Override
    public ItemDownload getItem(int position) {
        return data.get(position);
    }

    /**
     * Returns the record id rather than the position, so ids match those sent to the service and
     * database.
     */
    @Override
    public long getItemId(int position) {
        return data.get(position).getId();
    }
    public List<ItemDownload>getData(){
        return data;
    }
    /**
     * Shared by several dialogs; each user replaces it before showing.
     */
    AlertDialog.Builder builder;

    /**
     * Callers return right after this, so the file, its mode and its record stay unchanged.
     */
    void cannotMove(){
        builder=new AlertDialog.Builder(activity,R.style.MyAlertDialogStyle);
        builder.setMessage("Video could not be moved.");
        builder.setNegativeButton("OK",null);
        builder.show();
    }

    /**
     * Linear search that returns the first item with the id, or null when none matches, e.g. after
     * the item has been removed.
     */
    public ItemDownload getItemByID(int id){
        for(ItemDownload item:data)
            if(item.getId()==id)
                return item;
        return null;
    }

}
