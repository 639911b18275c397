/*
 * Drives the live-stream screen once from start to end and prints the state it ends in. It signs
 * in a user whose id comes from -Duid (default 7), registers a camera, creates the surface and
 * waits for the publish URL. It then sizes the surface from -Dwidth and -Dheight (default
 * 1080x1920) and draws one frame. Last, it reports the camera preview size, the active filter and
 * the view size, and saves a screenshot through CallScreen.show.
 */
package com.braranor.pixy.application.living.stream;

import android.hardware.Camera;

import com.braranor.pixy.application.voip.CallScreen;
import com.braranor.pixy.biz.service.account.AccountManager;
import com.braranor.pixy.dao.model.UserModel;
import org.junit.Test;
import org.lasque.tusdk.api.video.preproc.filter.TuSDKFilterEngine;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/**
 * Starts the live stream on its screen and shows what it does (README: mvn test -Dtest=LiveScreen#live).
 * Input: -Duid=USER -Dwidth=W -Dheight=H (the surface size).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LiveScreen extends PixyLiveStreamerTest {
    @Test
    public void live() throws Exception {
        // Replaces the user that the inherited @Before signed in, before any surface exists.
        AccountManager.setCurrentUser(new UserModel(Long.getLong("uid", 7), "Me", null));
        // Without camera info for id 0, the first frame has no camera to open, as
        // cameraIdOutOfRangeOpensNothing shows.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        System.out.println("publishing: " + createSurfaceAndPublish().url);
        streamer.surfaceChanged(view.getHolder(), 0, Integer.getInteger("width", 1080), Integer.getInteger("height", 1920));
        streamer.onDrawFrame(null);
        Camera.Size size = ((Camera) field(streamer, "camera")).getParameters().getPreviewSize();
        System.out.println("camera: " + size.width + "x" + size.height);
        System.out.println("filter: " + ((TuSDKFilterEngine) field(streamer, "filterEngine")).getFilterWrap().getFilter());
        System.out.println("view: " + view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        CallScreen.show((android.app.Activity) view.getContext(), "target/live.png");
    }
}
