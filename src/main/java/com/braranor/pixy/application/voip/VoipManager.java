/*
 * Holds the single call in progress as process-wide state: its settings, whether it is incoming,
 * the peer, a call id and the connect time. startCall resets this state and, for an outgoing call,
 * sends a call signal. acceptCall, rejectCall and hangUp each send their own signal to the server
 * through ServiceManager, then update the state and tell the listener. setListener must be called
 * first, because those three methods call the listener without a null check. Mute and speaker
 * changes go straight to the shared RTC engine.
 */
package com.braranor.pixy.application.voip;

import android.view.ViewGroup;

import com.braranor.cocovoice.engine.VoiceEngineManager;
import com.braranor.pixy.biz.service.ServiceManager;
import com.braranor.pixy.biz.service.account.AccountManager;
import com.braranor.pixy.biz.voip.config.ECodecType;
import com.braranor.pixy.biz.voip.config.VoipConfig;
import com.braranor.pixy.dao.model.UserModel;

import io.agora.rtc.RtcEngine;

import java.util.Locale;

/**
 * The call in progress: its state and settings, its signalling to the app's server, and the
 * engine's mute and speaker.
 */
public class VoipManager {
    public interface RemoteClickListener {
        void onRemoteClick();
    }

    private static final VoipManager instance = new VoipManager();

    /** 0 for a voice call, 1 for a video call. */
    public int voipType;
    public boolean videoShown;
    public boolean isRecording;
    public boolean isMuted;
    public long peerUid;
    public RemoteClickListener remoteClickListener;

    public boolean isIncoming;
    public VoipConfig config;
    public ECodecType codecType;
    public String offer;
    public long relayRandKey;
    public String aesKey;
    public boolean disableP2p;
    public boolean remoteVideo;

    private VoipEvents.Listener listener;
    private ViewGroup localFrame;
    private ViewGroup remoteFrame;
    private long callId;
    /**
     * Zero means not connected; isConnected tests for a value above zero.
     */
    private long connectTime;

    public static VoipManager getInstance() {
        return instance;
    }

    public void setListener(VoipEvents.Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts a video call with the peer; the server is told of an outgoing one.
     */
    public void startCall(boolean isIncoming, UserModel peerUser, ViewGroup localFrame, ViewGroup remoteFrame,
            VoipConfig config, ECodecType codecType, String offer, long relayRandKey, String aesKey,
            boolean disableP2p) {
        this.isIncoming = isIncoming;
        this.peerUid = peerUser.getUserId();
        setVideoFrames(localFrame, remoteFrame);
        this.config = config;
        this.codecType = codecType;
        this.offer = offer;
        this.relayRandKey = relayRandKey;
        this.aesKey = aesKey;
        this.disableP2p = disableP2p;
        // startCall always marks the call as video.
        voipType = 1;
        // The start time in milliseconds is the id sent with every signal for this call.
        callId = System.currentTimeMillis();
        connectTime = 0;
        // Reset so that remote video from a previous call does not carry over.
        remoteVideo = false;
        if (!isIncoming) {
            // An incoming call sends nothing here; the server hears from it only on accept or
            // reject.
            signal("call");
        }
    }

    public void setVideoFrames(ViewGroup localFrame, ViewGroup remoteFrame) {
        this.localFrame = localFrame;
        this.remoteFrame = remoteFrame;
    }

    public boolean hasRemoteVideo() {
        return remoteVideo;
    }

    public long getCallId() {
        return callId;
    }

    public int getLocalUid() {
        // The cast keeps the low 32 bits, so an id of 4294967297 becomes 1.
        return (int) AccountManager.getCurrentUser().getUserId();
    }

    public boolean isConnected() {
        return connectTime > 0;
    }

    public boolean isTalking() {
        return isConnected();
    }

    /**
     * The time since the call connected, as mm:ss.
     */
    public String getCallTimeText() {
        // For 125000 ms elapsed: 125 s, giving "02:05". Minutes do not roll into hours, so 3700 s
        // gives "61:40".
        long seconds = (System.currentTimeMillis() - connectTime) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public void acceptCall() {
        // The signal is only queued on a worker thread. connectTime is set between the two
        // listener calls, so isConnected is still false during onCallAccepted and true by
        // onVoipSuccess.
        signal("accept");
        listener.onCallAccepted();
        connectTime = System.currentTimeMillis();
        listener.onVoipSuccess();
    }

    public void rejectCall() {
        signal("reject");
        closeCall();
    }

    public void hangUp() {
        signal("hangup");
        closeCall();
    }

    public void applyMute() {
        // Applies the current isMuted flag, so the caller sets the flag before calling this.
        VoiceEngineManager.getInstance().getRtcEngine().muteLocalAudioStream(isMuted);
    }

    public void enableSpeaker() {
        VoiceEngineManager.getInstance().getRtcEngine().setEnableSpeakerphone(true);
    }

    public void toggleSpeaker() {
        RtcEngine engine = VoiceEngineManager.getInstance().getRtcEngine();
        // Flips whatever the engine reports now, rather than a flag stored here.
        engine.setEnableSpeakerphone(!engine.isSpeakerphoneEnabled());
    }

    private void closeCall() {
        // State is cleared and ringing stopped before the listener runs, so the listener already
        // sees a closed call.
        connectTime = 0;
        CallHelper.getInstance().callAlive = false;
        CallHelper.getInstance().stopRinging();
        listener.onCallClosed(true);
    }

    private void signal(String action) {
        // For example, /voip/accept?callId=...&peer=...&type=1. No response is read.
        ServiceManager.getInstance().request("/voip/" + action + "?callId=" + callId + "&peer=" + peerUid
                + "&type=" + voipType, null);
    }
}
