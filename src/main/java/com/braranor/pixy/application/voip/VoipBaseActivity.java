/*
 * Shared base of the call screen. onCreate sets the layout, reads from the intent whether the call
 * is incoming and who the peer is, then calls initViews, showCallInfo, setupCallViews and
 * onViewsCreated in that order, so later hooks can rely on views that earlier ones built. While
 * the screen is started, a receiver registered with the actions that addFilterActions adds
 * forwards each broadcast to onBroadcastReceived. VoiceEngineManager delivers engine events
 * through the public abstract methods, and delayed work runs on a handler bound to the main
 * looper.
 */
package com.braranor.pixy.application.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.braranor.pixy.R;
import com.braranor.pixy.application.common.BaseActivity;
import com.braranor.pixy.application.speech.SpeechManager;
import com.braranor.pixy.dao.model.UserModel;

/**
 * Base of the call screen: sets its content view, reads the call from the intent, builds the views
 * through the hooks below, and passes on the broadcasts that addFilterActions asks for.
 */
public abstract class VoipBaseActivity extends BaseActivity implements SpeechManager.Listener {

    protected boolean isIncoming;
    protected UserModel peerUser;
    /**
     * The shared CallHelper singleton, so every screen sees the same call-alive and ringing state.
     */
    protected CallHelper callHelper = CallHelper.getInstance();
    protected AudioManager audioManager;
    protected long connectTime;
    protected boolean callStarted;
    protected boolean localVideoReady;

    /**
     * Bound to the main looper, so posted runnables always run on the UI thread, whichever thread
     * posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A thin wrapper, so subclasses only override onBroadcastReceived and never touch
     * registration.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(context, intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Defaults to false, so a missing extra is treated as an outgoing call.
        isIncoming = getIntent().getBooleanExtra(CallHelper.KEY_INCOMING, false);
        // Null when the extra is absent; the key must match the one CallHelper writes.
        peerUser = (UserModel) getIntent().getSerializableExtra(CallHelper.KEY_PEER_USER);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // initViews comes first, because the other hooks fill in views that it creates.
        initViews();
        showCallInfo();
        setupCallViews();
        onViewsCreated();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh filter on each start. If addFilterActions adds no actions, the receiver matches
        // nothing.
        IntentFilter filter = new IntentFilter();
        addFilterActions(filter);
        // Not exported, so only broadcasts from this app reach the receiver.
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart; it is unregistered before super.onStop.
        unregisterReceiver(receiver);
        super.onStop();
    }

    /**
     * True when the permission is granted; otherwise asks for it and returns false.
     */
    protected boolean requestPermissionIfNeeded(String permission, int requestCode) {
        // When the permission is already granted, this returns true with no prompt. Otherwise the
        // answer arrives later through the permission result callback, carrying requestCode.
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    protected void runDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    protected void hideSystemUI(View decorView) {
        // Sticky immersive mode lets the bars reappear briefly on a swipe, then hide again.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    protected SpeechManager.Listener getSpeechListener() {
        // By default the screen itself hears the speech messages.
        return this;
    }

    /**
     * Closes the screen after the given time.
     */
    public void endCall(boolean serverOfferEnabled, long time) {
        // finish runs on the main thread after time milliseconds; a time of 0 closes the screen on
        // the next pass of the loop.
        runDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, time);
    }

    public void onCallAccepted() {
        callStarted = true;
    }

    public void onCallClosed(boolean isLocalInterrupt) {
    }

    protected void showTopLayout() {
    }

    /**
     * Runs last in onCreate, after all the view hooks.
     */
    protected void onViewsCreated() {
    }

    protected void onBroadcastReceived(Context context, Intent intent) {
    }

    protected void addFilterActions(IntentFilter filter) {
    }

    protected abstract void initViews();

    protected abstract void showCallInfo();

    protected abstract void setupCallViews();

    protected abstract void loadAvatar();

    protected abstract View getToastView();

    protected abstract void hideTopLayout();

    protected abstract void hideOutcallLayout();

    protected abstract void refreshViews();

    protected abstract void refreshState();

    protected abstract void updateCallTime();

    protected abstract void updateCallButtons();

    protected abstract void updateMuteButton();

    protected abstract void onTalkStarted();

    public abstract void initLocalVideo();

    public abstract void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    public abstract void onUserJoined(int uid);

    public abstract void onUserOffline(int uid);

    public abstract void onEngineError(int id);
}
