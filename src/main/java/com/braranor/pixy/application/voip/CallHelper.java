package com.braranor.pixy.application.voip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.widget.Toast;

import com.braranor.pixy.R;
import com.braranor.pixy.application.cache.UserModelCache;
import com.braranor.pixy.application.common.BaseActivity;
import com.braranor.pixy.biz.voip.config.VoipConfig;
import com.braranor.pixy.dao.model.UserModel;

import java.lang.ref.WeakReference;

/**
 * Starts calls, and keeps what outlives a call screen: whether the call is alive, and its ringing.
 */
public class CallHelper {
    static final String KEY_PEER_USER = "key_peeruser";
    static final String KEY_INCOMING = "key_incoming";

    private static final CallHelper instance = new CallHelper();

    boolean callAlive;
    private boolean minimized;
    ToneGenerator ringtone;

    public static CallHelper getInstance() {
        return instance;
    }

    /**
     * Starts a video call as the app does: the call made alive, an incoming one ringing, and the
     * call screen launched with the call.
     */
    public static void startVideoCall(Context context, UserModel peerUser, boolean isIncoming, VoipConfig config,
            int codecType, String offer, long relayRandKey, String aesKey, boolean disableP2p) {
        UserModelCache.putUser(peerUser);
        instance.callAlive = true;
        if (isIncoming) {
            instance.ringtone = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
            instance.ringtone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        }
        context.startActivity(new Intent(context, VideoActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(KEY_PEER_USER, peerUser)
                .putExtra(KEY_INCOMING, isIncoming)
                .putExtra("key_voipconfig", config)
                .putExtra("key_voicecodetype", codecType)
                .putExtra("key_rtcoffer", offer)
                .putExtra("key_relayrandkey", relayRandKey)
                .putExtra("key_aeskey", aesKey)
                .putExtra("key_disablep2p", disableP2p));
    }

    public boolean isCallAlive() {
        return callAlive;
    }

    /** Whether the call screen is minimized to a small window (never, in this app). */
    public boolean isMinimized() {
        return minimized;
    }

    public void stopRinging() {
        if (ringtone != null) {
            ringtone.stopTone();
            ringtone.release();
            ringtone = null;
        }
    }

    /**
     * Tells the user that the call failed, hangs up and closes the screen.
     */
    public void handleEngineError(WeakReference<BaseActivity> activityRef) {
        BaseActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, R.string.call_failed, Toast.LENGTH_LONG).show();
        VoipManager.getInstance().hangUp();
        activity.finish();
    }
}
