package com.gardefen.downloadvideo.mydownloader.download;

import static com.gardefen.downloadvideo.mydownloader.Screens.clickLatestDialog;
import static com.gardefen.downloadvideo.mydownloader.Screens.dialogText;
import static com.gardefen.downloadvideo.mydownloader.Screens.idle;
import static com.gardefen.downloadvideo.mydownloader.Screens.latestDialog;
import static com.gardefen.downloadvideo.mydownloader.Screens.submit;
import static com.gardefen.downloadvideo.mydownloader.download.DownloadServiceTest.openManager;
import static com.gardefen.downloadvideo.mydownloader.download.DownloadServiceTest.row;
import static com.gardefen.downloadvideo.mydownloader.download.DownloadServiceTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.VideoView;

import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.AppController;
import com.gardefen.downloadvideo.mydownloader.VideoManagerActivity;
import com.gardefen.downloadvideo.mydownloader.VideoPlayerActivity;
import com.gardefen.downloadvideo.mydownloader.dialog.DialogCreatePassword;
import com.gardefen.downloadvideo.mydownloader.model.ItemDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {

    public static ItemDownload finished(String name) throws Exception {
        File file = new File(AppController.rootDirectory, name + ".mp4");
        file.createNewFile();
        ItemDownload item = new ItemDownload();
        item.setName(name);
        item.setPath(file.getPath());
        item.setProgress(2);
        item.setUrl("http://localhost/" + name + ".mp4");
        item.setId(AppController.getInstance().getDBConnect().addItemDownload(item));
        return item;
    }

    static int listed(VideoManagerActivity manager) {
        return ((ListView) manager.findViewById(R.id.list_video)).getCount();
    }

    @Test
    public void finishedDownloadPlaysInVideoPlayer() throws Exception {
        ItemDownload item = finished("clip");
        VideoManagerActivity manager = openManager();
        ((ListView) manager.findViewById(R.id.list_video)).performItemClick(null, 0, 0);

        Intent started = shadowOf(manager).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(item.getPath(), shadowOf(video).getVideoPath());
    }

    @Test
    public void deletingAFinishedRowAsksThenRemovesRowAndFile() throws Exception {
        ItemDownload item = finished("done");
        VideoManagerActivity manager = openManager();
        row(manager, 0).findViewById(R.id.item_clip_local_option).performClick();
        assertEquals("Do you want to delete file:done?", dialogText(android.R.id.message));
        assertEquals(1, rows().size());

        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows().isEmpty());
        assertFalse(new File(item.getPath()).exists());
        assertEquals(0, listed(manager));
    }

    @Test
    public void rowsMoveBetweenPublicAndPrivateBehindThePassword() throws Exception {
        ItemDownload item = finished("clip");
        VideoManagerActivity manager = openManager();
        row(manager, 0).findViewById(R.id.item_clip_local_mode).performClick();
        assertTrue(dialogText(android.R.id.message).startsWith("You have to create password"));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(manager.getSupportFragmentManager().getFragments().get(0) instanceof DialogCreatePassword);

        AppController.getInstance().setPassword("1234");
        manager = openManager();
        row(manager, 0).findViewById(R.id.item_clip_local_mode).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ItemDownload moved = rows().get(0);
        assertEquals(1, moved.getMode());
        assertEquals(AppController.rootDirectory + "/" + item.getId(), moved.getPath());
        assertTrue(new File(moved.getPath()).exists());
        assertEquals(0, listed(manager));

        ((Spinner) manager.findViewById(R.id.video_mode)).setSelection(1);
        idle();
        latestDialog().onBackPressed();
        assertTrue(latestDialog().isShowing());
        assertEquals("Please type your Password", confirm(""));
        assertEquals("Invalid password!", confirm("4321"));
        confirm("1234");
        assertEquals(1, listed(manager));
        assertMenu(manager, false, true, false);

        row(manager, 0).findViewById(R.id.item_clip_local_mode).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows().get(0).getMode());
        assertEquals(item.getPath(), rows().get(0).getPath());
        assertTrue(new File(item.getPath()).exists());
        assertEquals(0, listed(manager));
    }

    @Test
    public void movesThatCannotTakeTheirPathLoseNoVideo() throws Exception {
        AppController.getInstance().setPassword("1234");
        ItemDownload item = finished("clip");
        File taken = new File(AppController.rootDirectory, String.valueOf(item.getId()));
        taken.mkdir();
        VideoManagerActivity manager = openManager();
        row(manager, 0).findViewById(R.id.item_clip_local_mode).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Video could not be moved.", dialogText(android.R.id.message));
        assertEquals(0, rows().get(0).getMode());
        assertEquals(item.getPath(), rows().get(0).getPath());
        assertEquals(1, listed(manager));

        taken.delete();
        row(manager, 0).findViewById(R.id.item_clip_local_mode).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ItemDownload other = finished("clip");
        ((Spinner) manager.findViewById(R.id.video_mode)).setSelection(1);
        idle();
        confirm("1234");
        row(manager, 0).findViewById(R.id.item_clip_local_mode).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppController.rootDirectory + "/clip-" + item.getId() + ".mp4", rows().get(0).getPath());
        assertEquals(other.getPath(), rows().get(1).getPath());
        assertTrue(new File(rows().get(0).getPath()).exists());
        assertTrue(new File(other.getPath()).exists());
    }

    static String confirm(String password) {
        return submit(new int[]{R.id.password}, password);
    }

    @Test
    public void optionsMenuFollowsPasswordAndEmail() {
        assertMenu(openManager(), true, false, false);
        AppController.getInstance().setPassword("1234");
        assertMenu(openManager(), false, false, false);
        AppController.getInstance().setEmail("me@example.com");
        assertMenu(openManager(), false, false, true);
    }

    static void assertMenu(VideoManagerActivity manager, boolean create, boolean change, boolean forget) {
        idle();
        Menu menu = ((Toolbar) manager.findViewById(R.id.toolbar)).getMenu();
        assertEquals(create, menu.findItem(R.id.action_create_password).isVisible());
        assertEquals(change, menu.findItem(R.id.action_change_password).isVisible());
        assertEquals(forget, menu.findItem(R.id.action_forget_password).isVisible());
        assertTrue(menu.findItem(R.id.action_reset_factory).isVisible());
    }
}
