/*
 * Tests the live streamer behind LiveStreamActivity against the local app server. Each test starts
 * the activity with user 7 signed in, reads the streamer's private fields by reflection and calls
 * the surface and GL callbacks by hand, in the order a device gives them. Surface creation asks
 * the server for a stream URL and starts publishing. The camera and microphone open on the first
 * drawn frame, and losing the surface frees them. Private helpers such as startCamera and
 * findClosestFpsRange are called through reflection.
 */
package com.braranor.pixy.application.living.stream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.Gravity;
import android.widget.FrameLayout;

import appserver.AppServer;
import com.braranor.pixy.WithAppServer;
import com.braranor.pixy.biz.service.account.AccountManager;
import com.braranor.pixy.dao.model.UserModel;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import net.ossrs.sea.b_2;
import org.junit.Before;
import org.junit.Test;
import org.lasque.tusdk.api.video.preproc.filter.TuSDKFilterEngine;
import org.lasque.tusdk.core.seles.SelesEGLContextFactory;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public class PixyLiveStreamerTest extends WithAppServer {
    PixyLiveStreamer streamer;
    GLSurfaceView view;

    @Before
    public void startScreen() throws Exception {
        AccountManager.setCurrentUser(new UserModel(7, "Me", null));
        streamer = Robolectric.setupActivity(LiveStreamActivity.class).streamer;
        view = (GLSurfaceView) field(streamer, "surfaceView");
    }

    /**
     * Uses Robolectric's ReflectionHelpers by field name, so renaming a field in the streamer or
     * the view breaks these tests at run time, not at compile time.
     */
    static Object field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /** The surface comes (to the view first, as on a device), the GL thread makes its context, the publisher opens. */
    b_2 createSurfaceAndPublish() throws Exception {
        view.surfaceCreated(view.getHolder());
        streamer.surfaceCreated(view.getHolder());
        streamer.onSurfaceCreated(null, null);
        b_2 encoder = (b_2) field(streamer, "encoder");
        // Both values are set asynchronously once the server answers, so each wait polls for up to
        // 5 s while idling the main looper. needStart is awaited too because the first-frame tests
        // need it set before they call onDrawFrame.
        await(() -> encoder.url != null);
        await(() -> (boolean) field(streamer, "needStart"));
        return encoder;
    }

    @Test
    public void surfaceCreatedSetsUpViewFilterAndPublisher() throws Exception {
        b_2 encoder = createSurfaceAndPublish();
        assertTrue(field(view, "mEGLContextFactory") instanceof SelesEGLContextFactory);
        assertSame(streamer, field(view, "mRenderer"));
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        TuSDKFilterEngine filter = (TuSDKFilterEngine) field(streamer, "filterEngine");
        assertEquals("pink01", filter.getFilterWrap().getFilter());
        // idleFor moves the fake looper clock, so the switch from pink01 to ruddy01 after 3 s is
        // checked without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("ruddy01", filter.getFilterWrap().getFilter());
        assertEquals("rtmp://127.0.0.1/live/7", encoder.url);
        assertTrue(server.requests.contains("/channel/stream?uid=7"));
    }

    @Test
    public void noPublishUrlStopsBeforeCamera() throws Exception {
        // A server started and stopped at once leaves a URL with nothing listening, so the
        // stream-URL request fails.
        AppServer down = new AppServer(0);
        down.stop();
        System.setProperty("pixy.server", down.url());
        streamer.surfaceCreated(view.getHolder());
        boolean[] answered = {false};
        // The test takes this probe's callback, which also fires when the request fails, as the
        // sign that the earlier stream-URL request has finished too.
        com.braranor.pixy.biz.service.ServiceManager.getInstance().request("/", body -> answered[0] = true);
        await(() -> answered[0]);
        assertNull(((b_2) field(streamer, "encoder")).url);
        assertFalse((boolean) field(streamer, "needStart"));
        // With no URL and needStart false, drawing a frame must not reach the camera; the test
        // passes as long as this call does not throw.
        streamer.onDrawFrame(null);
    }

    @Test
    public void firstFrameOpensCameraAndMicrophoneThenFramesAreFilteredAndDrawn() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // The fake microphone returns a full buffer on the first three reads and 0 after
                // that. The awaited total of 3 * 4096 = 12288 bytes assumes each read is 4096
                // bytes.
                return ++reads[0] <= 3 ? sizeInBytes : 0;
            }
        });
        b_2 encoder = createSurfaceAndPublish();
        streamer.onDrawFrame(null);
        Camera.Parameters parameters = ((Camera) field(streamer, "camera")).getParameters();
        // Preview fps ranges in the Camera API are scaled by 1000, so the fixed 15000–15000 range
        // means 15 fps.
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        int[] fps = new int[2];
        parameters.getPreviewFpsRange(fps);
        assertArrayEquals(new int[]{15000, 15000}, fps);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        await(() -> encoder.audioBytes == 3 * 4096);
        assertNotNull(field(streamer, "recorder"));

        Object glThread = field(view, "mGLThread");
        // Clearing the GL thread's request flag first lets the next assert prove that
        // onFrameAvailable asked for a render, which RENDERMODE_WHEN_DIRTY needs before any frame
        // is drawn.
        ReflectionHelpers.setField(glThread, "mRequestRender", false);
        streamer.onFrameAvailable((SurfaceTexture) field(streamer, "cameraTexture"));
        assertTrue((boolean) field(glThread, "mRequestRender"));
        streamer.onDrawFrame(null);
        // Both onDrawFrame calls count: the one that opened the camera and the one after the new
        // camera frame.
        assertEquals(2, ((TuSDKFilterEngine) field(streamer, "filterEngine")).frames);
    }

    @Test
    public void surfaceLossFreesCameraAndMicrophoneAndNextSurfaceStartsThemAgain() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        createSurfaceAndPublish();
        streamer.onDrawFrame(null);
        Camera camera = (Camera) field(streamer, "camera");
        // The audio record appears and goes away asynchronously, hence the waits, while the camera
        // release is checked right after surfaceDestroyed.
        await(() -> field(streamer, "audioRecord") != null);
        view.surfaceDestroyed(view.getHolder());
        streamer.surfaceDestroyed(view.getHolder());
        assertTrue(shadowOf(camera).isReleased());
        await(() -> field(streamer, "audioRecord") == null);
        createSurfaceAndPublish();
        streamer.onDrawFrame(null);
        // A second surface must open a new Camera instance rather than reuse the released one.
        assertNotSame(camera, field(streamer, "camera"));
        await(() -> field(streamer, "audioRecord") != null);
        // Frees the camera and microphone this test opened.
        streamer.surfaceDestroyed(view.getHolder());
    }

    @Test
    public void cameraIdOutOfRangeOpensNothing() throws Exception {
        // No camera info is registered here, so the camera id has no matching camera. The streamer
        // must leave camera null and cameraOpened false.
        Method startCamera = PixyLiveStreamer.class.getDeclaredMethod("startCamera");
        startCamera.setAccessible(true);
        startCamera.invoke(streamer);
        assertNull(field(streamer, "camera"));
        assertFalse((boolean) field(streamer, "cameraOpened"));
    }

    @Test
    public void closestFpsRangeHoldsTarget() throws Exception {
        Method find = PixyLiveStreamer.class.getDeclaredMethod("findClosestFpsRange", int.class, java.util.List.class);
        find.setAccessible(true);
        // A target of 15 is compared with ranges in thousandths. 15000 lies inside both ranges,
        // and the fixed 15000–15000 range must be the one returned.
        int[] best = (int[]) find.invoke(streamer, 15, Arrays.asList(new int[]{7500, 30000}, new int[]{15000, 15000}));
        assertArrayEquals(new int[]{15000, 15000}, best);
    }

    @Test
    public void surfaceChangedCoversSurfaceAt3To4AndContextLossTellsFilter() throws Exception {
        // A width of 0 leaves the layout at MATCH_PARENT; only a nonzero size becomes a 3:4 box.
        streamer.surfaceChanged(view.getHolder(), 0, 0, 1920);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        // For 1080x1920 the view becomes 1920 * 3 / 4 = 1440 wide and 1920 high, centred. It is
        // wider than the surface, so it covers the surface fully.
        streamer.surfaceChanged(view.getHolder(), 0, 1080, 1920);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(1440, params.width);
        assertEquals(1920, params.height);
        assertEquals(Gravity.CENTER, params.gravity);

        try {
            ((SelesEGLContextFactory) field(view, "mEGLContextFactory")).destroyContext(null, null, null);
        } catch (NullPointerException noEgl) {
            // EGL cannot load on a JVM: the filter engine is told before EGL is reached
        }
        assertTrue(((TuSDKFilterEngine) field(streamer, "filterEngine")).surfaceDestroyed);
    }
}
