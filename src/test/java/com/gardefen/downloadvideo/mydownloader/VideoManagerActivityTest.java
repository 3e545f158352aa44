package com.gardefen.downloadvideo.mydownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.model.ItemDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoManagerActivityTest {

    @Test
    public void finishedDownloadPlaysInVideoPlayer() throws Exception {
        File file = new File(AppController.rootDirectory, "clip.mp4");
        file.createNewFile();
        ItemDownload item = new ItemDownload();
        item.setName("clip");
        item.setPath(file.getPath());
        item.setProgress(2);
        item.setUrl("http://localhost/clip.mp4");
        AppController.getInstance().getDBConnect().addItemDownload(item);

        VideoManagerActivity activity = Robolectric.buildActivity(VideoManagerActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_video);
        list.performItemClick(null, 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(file.getPath(), shadowOf(video).getVideoPath());
    }
}
