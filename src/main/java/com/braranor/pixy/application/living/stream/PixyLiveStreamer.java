/*
 * Drives a live stream from a GLSurfaceView: camera preview goes through a filter engine and a
 * recorder, and microphone audio goes to the encoder object. The surface holder callback runs
 * start(), which asks channelClient for a publish URL if none is held; onStreamUrlReady stores it
 * and calls startLiveStream. On success, that sets needStart on the UI thread and requests a
 * render, so the next onDrawFrame on the GL thread opens the camera, starts the audio thread and
 * starts the recorder with the EGL context captured in onSurfaceCreated. After that, each camera
 * frame triggers a render that filters and draws it, until surfaceDestroyed stops the audio loop
 * and releases the camera.
 */
package com.braranor.pixy.application.living.stream;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.azus.android.util.AZusLog;
import com.braranor.pixy.biz.service.channel.ChannelClient;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import net.ossrs.sea.b_2;

import org.lasque.tusdk.api.video.preproc.filter.TuSDKFilterEngine;
import org.lasque.tusdk.api.video.preproc.filter.TuSDKMediaRecoder;
import org.lasque.tusdk.core.encoder.video.TuSDKVideoEncoderSetting;
import org.lasque.tusdk.core.seles.SelesEGLContextFactory;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs;

public class PixyLiveStreamer
        implements
        SurfaceTexture.OnFrameAvailableListener,
        Camera.PreviewCallback,
        GLSurfaceView.Renderer,
        SurfaceHolder.Callback,
        ChannelClient.ChannelListener {

    private static final String TAG = "PixyLiveStream";

    /**
     * Draws the filtered texture id that processFrame returns in onDrawFrame, and is told when the
     * camera texture is created.
     */
    private FrameRenderer frameSink;
    private SurfaceTexture cameraTexture;


    private String serverHost;
    private String publishUrl;
    private String appName;
    private String streamName;
    private String userName;
    private String password;


    private GLSurfaceView surfaceView;


    /**
     * Null while no camera is open; startCamera uses this as its guard against a second open, and
     * surfaceDestroyed resets it so a later start opens the camera again.
     */
    private Camera camera;
    private int cameraId;
    private boolean cameraOpened;
    private CameraConfigs.CameraFacing cameraFacing;


    private b_2 encoder;


    private AudioRecord audioRecord;
    /**
     * Volatile because the UI thread clears it in surfaceDestroyed while the audio thread polls it
     * before each read.
     */
    private volatile boolean audioRunning;
    private Thread audioThread;

    private TuSDKFilterEngine filterEngine;
    /**
     * Set on the UI thread once the encoder call succeeds, and consumed exactly once by the next
     * onDrawFrame, which then opens the camera on the GL thread.
     */
    private boolean needStart;
    /**
     * GL texture name behind cameraTexture; onDrawFrame passes it to processFrame.
     */
    private int textureId;

    private TuSDKMediaRecoder recorder;
    private TuSDKMediaRecoder.TuSDKMediaRecoderDelegate recorderDelegate;
    /**
     * Captured on the GL thread in onSurfaceCreated and handed to the recorder so it can share the
     * view's context.
     */
    private  EGLContext eglContext;

    /**
     * True from surfaceCreated until surfaceDestroyed.
     */
    public boolean surfaceReady;
    private ChannelClient channelClient;

    public PixyLiveStreamer(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        this.channelClient = new ChannelClient(this);
        this.encoder = new b_2();
        this.frameSink = new FrameRenderer();
        // The view's own surfaceCreated needs the renderer set before the surface comes.
        setupGlView();
        surfaceView.getHolder().addCallback(this);
    }

    public void onReady() {

    }

    @Override
    public void onStreamUrlReady(boolean bSucceed, String rtmp) {
        // A failed request is dropped: nothing is stored and nothing retries.
        if (!bSucceed) {
            return;
        }
        publishUrl = rtmp;
        startLiveStream();
    }

    private void encodeAudio(byte[] audioData, int readBytes) {
        encoder.a(audioData, readBytes);
    }

    /**
     * Integer coordinates of four corners, stored as given.
     */
    public static class Quad {
        public int x1;
        public int y1;
        public int x2;
        public int y2;
        public int x3;
        public int y3;
        public int x4;
        public int y4;

        public Quad(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.x3 = x3;
            this.y3 = y3;
            this.x4 = x4;
            this.y4 = y4;
        }
    }

    /**
     * 获取包含目标帧率且最接近的范围
     */
    private int[] findClosestFpsRange(int fpsKey, List<int[]> fpsRanges) {
        // The camera reports fps scaled by 1000, so 15 becomes 15000. The offset is the distance
        // of both ends from the target; for ranges [7000,30000] and [15000,15000] the offsets are
        // 23000 and 0, so the second wins. The list must be non-empty. The first entry is the
        // baseline even if it does not contain the target, and it is returned when no other entry
        // contains the target; ties keep the earlier entry.
        fpsKey = fpsKey * 1000;
        int[] minFps = fpsRanges.get(0);
        int minOffset = Math
                .abs(minFps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]
                        - fpsKey)
                + Math.abs(minFps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
                - fpsKey);
        for (int[] fps : fpsRanges) {
            if (fps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] <= fpsKey
                    && fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] >= fpsKey) {
                int offset = Math.abs(fps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]
                        - fpsKey)
                        + Math.abs(fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
                        - fpsKey);
                if (offset < minOffset) {
                    minOffset = offset;
                    minFps = fps;
                }
            }
        }
        return minFps;
    }

    //tusdk录制
    private void updateRecorderFilter() {
        TuSDKMediaRecoder rd = ensureRecorder();
        // Copies the engine's current filter into the recorder so that recorded frames match the
        // preview.
        if (rd != null && filterEngine != null) rd.updateFilter(filterEngine.getFilterWrap().getFilter());
    }

    private TuSDKMediaRecoder ensureRecorder() {
        // Created once and reused; the delegate is read only at creation, so later changes to
        // recorderDelegate do not reach an existing recorder.
        if (recorder == null) {
            recorder = new TuSDKMediaRecoder();
            TuSDKVideoEncoderSetting videoEncoderSetting = TuSDKVideoEncoderSetting
                    .getDefaultRecordSetting();
            recorder
                    .setVideoEncoderSetting(videoEncoderSetting)
                    .setOutputFilePath(new File(Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/test111.mp4"));
            recorder.setDelegate(recorderDelegate);
        }
        return recorder;
    }

    private void requestRender() {
        surfaceView.requestRender();
    }




    private void setupGlView() {
        // Once only, as setRenderer throws when called again.
        if (filterEngine != null) {
            return;
        }
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setEGLContextFactory(new EglContextFactory());
        surfaceView.setRenderer(this);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setupFilterEngine();
    }

    private void setupFilterEngine() {
        // The engine is built from the view's context; its GL callbacks come later through
        // onSurfaceCreated, onSurfaceChanged and the context factory.
        filterEngine = new TuSDKFilterEngine(surfaceView.getContext(), true, true);
        filterEngine.setEnableOutputYUVData(true);
        filterEngine.setOutputOriginalImageOrientation(true);
        cameraFacing = CameraConfigs.CameraFacing.Front;
        filterEngine.setCameraFacing(cameraFacing);
        filterEngine.setEnableLiveSticker(true);
        filterEngine.setDelegate(filterDelegate);

        // Runs on the UI thread 3000 ms later and replaces the filter chosen just below.
        surfaceView.postDelayed(new Runnable() {
            @Override
            public void run() {
                filterEngine.switchFilter("ruddy01");
            }
        }, 3000);

        filterEngine.switchFilter("pink01");
    }


    private TuSDKFilterEngine.TuSDKFilterEngineDelegate filterDelegate;

    private void startLiveStream() {

            // Passes all six connection fields; a negative result aborts before the camera is
            // started.
            int ret = encoder.a(serverHost, publishUrl, appName, streamName, userName, password);
            Log.e("zbg", "start:" + ret);
            if (ret < 0) {
                //开启失败
                return;
            }

            ((Activity) surfaceView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    needStart = true;
                    requestRender();
                }
            });

    }

    private void startCamera() {
        if (camera != null) {
            AZusLog.d(TAG, "start camera, already started. return");
            return;
        }

        if (cameraId > Camera.getNumberOfCameras() - 1 || cameraId < 0) {
            AZusLog.e(TAG, "####### start camera failed, inviald params, camera No.=" + cameraId);
            return;
        }

        // Set before the open, and read by onDrawFrame to decide whether to start the recorder.
        cameraOpened = true;

        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = camera.new Size(640, 480);
        // Both checks only log: 640x480 is applied below even when it is unsupported. contains
        // works because Camera.Size compares width and height.
        if (!parameters.getSupportedPreviewSizes().contains(size)) {
            AZusLog.e(TAG, String.format("Unsupported preview size %dx%d", size.width, size.height));
        }
        if (!parameters.getSupportedPictureSizes().contains(size)) {
            AZusLog.e(TAG, String.format("Unsupported picture size %dx%d", size.width, size.height));
        }
        parameters.setPictureSize(640, 480);
        parameters.setPreviewSize(640, 480);
        // Asks for the supported range closest to 15 fps.
        int[] bestRange = findClosestFpsRange(15, parameters.getSupportedPreviewFpsRange());
        parameters.setPreviewFpsRange(bestRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                bestRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        parameters.setPreviewFormat(b_2.g);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);

        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);

        // startCamera is only called from onDrawFrame, so the texture is created on the GL thread
        // with the view's context current, which updateTexImage later requires.
        createCameraTexture();

        try {
            camera.setPreviewTexture(cameraTexture);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();

        // Start audio thread
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                recordAudio();
            }
        });
        audioRunning = true;
        audioThread.start();
    }

    private void createCameraTexture() {
        this.textureId = TextureIdProvider.createTexture();
        this.cameraTexture = new SurfaceTexture(textureId);
        cameraTexture.setOnFrameAvailableListener(this);
        if (frameSink != null) {
            frameSink.onCameraTextureCreated();
        }
    }

    private void recordAudio() {
        if (this.audioRecord != null) {
            return;
        }

        // Twice the minimum leaves headroom between reads. Each 4096-byte read below holds 1024
        // stereo 16-bit frames, about 23 ms at 44100 Hz.
        int bufferSize = 2 * AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        audioRecord.startRecording();

        byte[] buffer = new byte[4096];
        // The loop ends when audioRunning is cleared, when the thread is interrupted, or when a
        // read returns zero or a negative error code.
        while (this.audioRunning) {
            if (Thread.interrupted()) {
                break;
            }
            int size = this.audioRecord.read(buffer, 0, buffer.length);
            if (size <= 0) {
                AZusLog.e(TAG, "***** audio ignored, no data to read.");
                break;
            }
            encodeAudio(buffer, size);
        }
        // Frees the microphone for the next camera start.
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
    }

    public void start() {
        // Has no effect after the first call, because filterEngine is then set.
        setupGlView();

        // Open stream.
        if (TextUtils.isEmpty(publishUrl)) {
            channelClient.requestStreamUrl();
        } else {
            // A URL kept from an earlier success skips the channel request, so a recreated surface
            // restarts streaming at once.
            onReady();
            startLiveStream();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        if (needStart ) {
            startCamera();
            // Cleared right after startCamera, so a camera that fails to open is not retried on
            // later frames.
            needStart = false;
            //创建录制编码器环境
            if ( ensureRecorder() != null && cameraOpened) {
                this.updateRecorderFilter();
                recorder.startVideoDataEncoder(eglContext,cameraTexture);
            }
        }


        // Clears to opaque red before every frame.
        GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // No camera yet: only the clear shows.
        if (cameraTexture == null) {
            return;
        }

        // Latches the newest camera frame into textureId; it must run on this GL thread.
        cameraTexture.updateTexImage();

        // 640x480 matches the preview size that startCamera sets.
        int glId = filterEngine.processFrame(textureId,640, 480);

        frameSink.drawTexture(glId);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The view renders only when dirty, so each new camera frame has to request its own draw.
        requestRender();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if(filterEngine != null) {
            filterEngine.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Read here because GLSurfaceView calls this on its GL thread with the new context
        // current.
        eglContext = EGL14.eglGetCurrentContext();
        if (filterEngine != null){
            filterEngine.onSurfaceCreated();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AZusLog.d(TAG, "surfaceChanged");
        if (width == 0 || height == 0) {
            return;
        }

        // Sized for a 3:4 portrait frame. For a 1080x1920 surface, scale is min(0.444, 0.333) =
        // 0.333, so the view becomes about 1440x1920 and is centred, covering the surface in both
        // directions. On the next call with 1440x1920 the scale is the same, so the layout
        // settles.
        float targetWidth = 480;
        float targetHeight = 640;

        float scale = Math.min(targetWidth / width, targetHeight / height);
        int w = (int) Math.ceil(targetWidth / scale);
        int h = (int) Math.ceil(targetHeight / scale);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(lp);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.start();
        surfaceReady = true;
        AZusLog.d(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AZusLog.d(TAG, "surfaceDestroyed");
        surfaceReady = false;
        // Frees the camera and microphone; the next surfaceCreated starts them again.
        audioRunning = false;
        // The audio thread sees the cleared flag at its next read and then releases the microphone
        // itself.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private class EglContextFactory extends SelesEGLContextFactory {
        public EglContextFactory() {
            super(2);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, javax.microedition.khronos.egl.EGLContext context) {
            TLog.d("egl factory destroy: %s", Thread.currentThread().getName());
            // Runs before super destroys the context, so the engine frees its GL objects while the
            // context still exists.
            if (filterEngine != null) {
                filterEngine.onSurfaceDestroy();
            }
            super.destroyContext(egl, display, context);
        }
    }
}
