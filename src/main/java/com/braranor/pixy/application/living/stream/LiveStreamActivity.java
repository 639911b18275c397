/*
 * Builds the live-stream screen in code: a GLSurfaceView fills a FrameLayout, and the streamer is
 * handed that view.
 */
package com.braranor.pixy.application.living.stream;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.braranor.pixy.application.common.BaseActivity;

/**
 * The live-stream screen: the camera pipeline on a GLSurfaceView inside a FrameLayout.
 */
public class LiveStreamActivity extends BaseActivity {
    /**
     * Package-private, and it holds the streamer for the life of the screen.
     */
    PixyLiveStreamer streamer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        GLSurfaceView surfaceView = new GLSurfaceView(this);
        frame.addView(surfaceView);
        setContentView(frame);
        // The streamer gets the surface view only after the view is part of the content.
        streamer = new PixyLiveStreamer(surfaceView);
    }
}
