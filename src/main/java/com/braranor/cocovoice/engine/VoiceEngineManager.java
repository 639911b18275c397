/*
 * Holds one RTC engine for the whole app and passes the engine's callbacks on to whichever call
 * screen setActivity last named. The screen is held only through a weak reference, so each
 * callback first checks that the screen still exists and drops the event if it does not.
 * getRtcEngine builds the engine lazily from that screen's application context, so a live screen
 * must be set before the first engine call. setupLocalVideo and VoipManager's mute and speaker
 * calls all reach the engine through getRtcEngine.
 */
package com.braranor.cocovoice.engine;

import android.view.SurfaceView;

import com.braranor.pixy.application.voip.VoipBaseActivity;
import com.braranor.pixy.application.voip.VoipManager;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.lang.ref.WeakReference;

/**
 * Owns the RTC engine and passes its events on to the call screen that setActivity names.
 */
public class VoiceEngineManager {
    /** The app's key for the engine; the key itself is not part of this code. */
    private static final String APP_ID = "";
    /**
     * Built eagerly when the class loads, so every caller shares this one manager and its engine.
     */
    private static final VoiceEngineManager instance = new VoiceEngineManager();

    /**
     * Starts out pointing at nothing, so callbacks that arrive before setActivity are dropped
     * instead of failing.
     */
    private WeakReference<VoipBaseActivity> activity = new WeakReference<>(null);
    private RtcEngine rtcEngine;

    /**
     * This one handler is given to the engine when it is created. Its methods read the current
     * weak reference on every event, so a later setActivity redirects events without making a new
     * engine.
     */
    private final IRtcEngineEventHandler handler = new IRtcEngineEventHandler() {
        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            // Set before the screen check, so hasRemoteVideo reports true even when no screen is
            // attached.
            VoipManager.getInstance().remoteVideo = true;
            VoipBaseActivity screen = activity.get();
            if (screen != null) {
                screen.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            VoipBaseActivity screen = activity.get();
            if (screen != null) {
                // The elapsed time is not passed on; the screen gets only the uid.
                screen.onUserJoined(uid);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            VoipBaseActivity screen = activity.get();
            if (screen != null) {
                // The reason code is dropped here; the screen learns only which uid left.
                screen.onUserOffline(uid);
            }
        }

        @Override
        public void onError(int err) {
            VoipBaseActivity screen = activity.get();
            if (screen != null) {
                screen.onEngineError(err);
            }
        }
    };

    public static VoiceEngineManager getInstance() {
        return instance;
    }

    public void setActivity(WeakReference<VoipBaseActivity> activity) {
        this.activity = activity;
    }

    /**
     * The engine, made on first use with the call screen's application.
     */
    public RtcEngine getRtcEngine() {
        // The engine is created only once. A later setActivity changes where events go but does
        // not rebuild the engine.
        if (rtcEngine == null) {
            // Uses the application context rather than the screen itself, so the engine does not
            // keep the screen alive.
            rtcEngine = RtcEngine.create(activity.get().getApplicationContext(), APP_ID, handler);
        }
        return rtcEngine;
    }

    public void setupLocalVideo(int uid, SurfaceView view) {
        // Hidden render mode scales the video to fill the view and crops whatever overflows.
        getRtcEngine().setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
    }
}
