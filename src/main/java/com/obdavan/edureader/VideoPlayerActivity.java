/*
 * Plays one video with playback controls as soon as the activity is created. The URI comes from a
 * static field that setVideoUri must fill before the activity starts.
 */
package com.obdavan.edureader;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity {

    /**
     * Static, so one value serves every instance until the next setVideoUri call.
     */
    private static String videoUri;

    public static void setVideoUri(String uri) {
        videoUri = uri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VideoView videoView = new VideoView(this);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(videoUri));
        setContentView(videoView);
        videoView.start();
    }
}
