/*
 * Tests the video call screen from start to end on Robolectric. Each call goes through
 * CallHelper.startVideoCall, which stores the call in the VoipManager singleton and fires an
 * intent that the test builds into VideoActivity. The RTC engine records what it is given, so
 * tests read its canvases and its mute and speaker flags, and fire events through its handler.
 * Server requests are checked by polling the app server's request log. Delayed work is advanced
 * with idleFor, which moves the fake clock, so delays such as 700 ms or 2 s can be checked to the
 * millisecond.
 */
package com.braranor.pixy.application.voip;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.braranor.cocovoice.engine.VoiceEngineManager;
import com.braranor.pixy.R;
import com.braranor.pixy.WithAppServer;
import com.braranor.pixy.biz.service.account.AccountManager;
import com.braranor.pixy.biz.service.gift.GiftEvent;
import com.braranor.pixy.biz.voip.config.ECodecType;
import com.braranor.pixy.biz.voip.config.VoipConfig;
import com.braranor.pixy.dao.model.UserModel;
import io.agora.rtc.RtcEngine;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

public class VideoActivityTest extends WithAppServer {
    private final Application app = RuntimeEnvironment.getApplication();
    private final VoipConfig config = new VoipConfig();
    /**
     * VoipManager is one shared instance, so its fields hold whatever the latest startVideoCall
     * set, including values left from earlier calls in the same test.
     */
    private final VoipManager voip = VoipManager.getInstance();
    private ActivityController<VideoActivity> controller;
    private VideoActivity activity;

    @Before
    public void signIn() {
        AccountManager.setCurrentUser(new UserModel(1, "Me", null));
        // Grants the permissions that the screen checks;
        // missingPermissionIsAskedForAndScreenCloses denies CAMERA again afterwards.
        shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA, WRITE_EXTERNAL_STORAGE);
    }

    private Intent startCall(boolean incoming, int codecType) {
        UserModel peer = new UserModel(42, "Alice", server.url() + "/avatar/42");
        // The offer, relay key 7, key text and p2p flag passed here are the values
        // outgoingCallShowsPeerAndCallsServer reads back from VoipManager. The avatar URL points
        // at the app server so that its fetch shows up in the log.
        CallHelper.startVideoCall(app, peer, incoming, config, codecType, "offer", 7L, "aes", true);
        return shadowOf(app).getNextStartedActivity();
    }

    private void call(boolean incoming) {
        // Codec type 1 becomes ECodecType.SILK, as outgoingCallShowsPeerAndCallsServer asserts.
        controller = Robolectric.buildActivity(VideoActivity.class, startCall(incoming, 1)).setup();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static RtcEngine engine() {
        return VoiceEngineManager.getInstance().getRtcEngine();
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void awaitRequest(String action) throws InterruptedException {
        // The server logs the path, then '?', then the query. So with call id 5, an accept is
        // logged as /voip/accept?callId=5&peer=42&type=1, and the query must match in this field
        // order.
        String request = "/voip/" + action + "?callId=" + voip.getCallId() + "&peer=42&type=1";
        await(() -> server.requests.contains(request));
    }

    private void accept() {
        view(R.id.btn_accept).performClick();
        // 700 ms is the point at which acceptStopsRingingThenAcceptsAndConnects sees the call
        // connect.
        idle(700);
    }

    @Test
    public void outgoingCallShowsPeerAndCallsServer() throws Exception {
        call(false);
        assertEquals("Alice", text(R.id.name_text));
        assertEquals("Calling…", text(R.id.status_text));
        assertEquals(View.GONE, view(R.id.zarlla_call_brand).getVisibility());
        assertEquals(1, voip.voipType);
        assertEquals(42, voip.peerUid);
        assertFalse(voip.isIncoming);
        assertSame(config, voip.config);
        assertEquals(ECodecType.SILK, voip.codecType);
        assertEquals("offer", voip.offer);
        assertEquals(7L, voip.relayRandKey);
        assertEquals("aes", voip.aesKey);
        assertTrue(voip.disableP2p);
        awaitRequest("call");
        await(() -> ((ImageView) view(R.id.avatar)).getDrawable() != null);
        // The server logs a missing query as the text null, so the avatar fetch appears as
        // /avatar/42?null.
        assertTrue(server.requests.contains("/avatar/42?null"));
    }

    @Test
    public void missingPermissionIsAskedForAndScreenCloses() {
        shadowOf(app).denyPermissions(CAMERA);
        // Only create is run, so the last recorded permission request is the one made while the
        // activity was being created.
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, startCall(false, 0)).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(22, request.requestCode);
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        assertTrue(screen.isFinishing());
        assertTrue(ReflectionHelpers.getField(screen, "mCalled"));
    }

    @Test
    public void noCallStartsOnRecreateDeadCallOrBadCodec() {
        call(false);
        long callId = voip.getCallId();
        Intent intent = startCall(false, 0);
        // Creating with a saved Bundle stands for a recreate; the screen closes without starting a
        // new call.
        assertTrue(Robolectric.buildActivity(VideoActivity.class, intent).create(new Bundle()).get().isFinishing());
        CallHelper.getInstance().callAlive = false;
        // Once the helper marks the call as dead, even a fresh create closes at once.
        assertTrue(Robolectric.buildActivity(VideoActivity.class, intent).create().get().isFinishing());
        // A codec type one past the last ECodecType value is out of range. The screen is still set
        // up, but no call starts, so the call id stays that of the first call.
        Robolectric.buildActivity(VideoActivity.class, startCall(false, ECodecType.values().length)).setup();
        assertEquals(callId, voip.getCallId());
    }

    @Test
    public void incomingCallShowsIncomingLayoutAndRings() {
        call(true);
        assertEquals(View.VISIBLE, view(R.id.income_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_outcall).getVisibility());
        assertEquals("Incoming video call", text(R.id.status_text));
        assertEquals(View.VISIBLE, view(R.id.zarlla_call_brand).getVisibility());
        assertNotNull(CallHelper.getInstance().ringtone);
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void acceptStopsRingingThenAcceptsAndConnects() throws Exception {
        call(true);
        // Turning the speaker off first lets the later assert prove that accepting turns it on.
        engine().setEnableSpeakerphone(false);
        view(R.id.btn_accept).performClick();
        assertNull(CallHelper.getInstance().ringtone);
        // Ringing stops at the click but connecting is delayed: nothing is connected at 699 ms,
        // and the call is connected at 700 ms.
        idle(699);
        assertFalse(voip.isConnected());
        idle(1);
        assertTrue(voip.isConnected());
        assertEquals(View.GONE, view(R.id.income_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_outcall).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.remote_frame).getVisibility());
        assertTrue(engine().isSpeakerphoneEnabled());
        awaitRequest("accept");
    }

    @Test
    public void hangUpRejectsUnconnectedIncomingCallElseHangsUp() throws Exception {
        call(true);
        view(R.id.btn_incomecall_hangup).performClick();
        awaitRequest("reject");
        assertEquals("Call ended", text(R.id.status_text));
        assertEquals(View.VISIBLE, view(R.id.lock_view).getVisibility());
        assertFalse(view(R.id.btn_accept).isEnabled());
        assertFalse(view(R.id.btn_mute).isEnabled());
        assertFalse(view(R.id.name_text).isEnabled());
        // After a reject the screen stays locked with its controls disabled, then closes 2000 ms
        // later: still open at 1999 ms, finishing at 2000 ms.
        idle(1999);
        assertFalse(activity.isFinishing());
        idle(1);
        assertTrue(activity.isFinishing());

        // Once the call is accepted, hanging up from the talk layout sends hangup instead of
        // reject.
        call(true);
        accept();
        view(R.id.btn_talk_hangup).performClick();
        awaitRequest("hangup");
    }

    @Test
    public void talkingShowsCallTimeAndTopLayoutHides() throws Exception {
        call(true);
        accept();
        assertEquals(View.VISIBLE, view(R.id.voip_top_layout).getVisibility());
        idle(5000);
        assertEquals(View.GONE, view(R.id.voip_top_layout).getVisibility());
        // Engine events are fired by calling the handler directly; idle(0) then runs any
        // main-looper work that is already due, which is where the screen updates.
        engine().handler.onFirstRemoteVideoDecoded(42, 640, 480, 0);
        idle(0);
        assertEquals(View.VISIBLE, view(R.id.talk_view).getVisibility());
        assertEquals(voip.getCallTimeText(), text(R.id.time));
        ((TextView) view(R.id.time)).setText("");
        idle(1000);
        assertEquals(voip.getCallTimeText(), text(R.id.time));
        // A second first-video event must not start a second tick: exactly one message with what
        // 100 stays queued, and hanging up removes it.
        engine().handler.onFirstRemoteVideoDecoded(42, 640, 480, 0);
        idle(0);
        assertEquals(1, timers());
        view(R.id.btn_talk_hangup).performClick();
        assertEquals(0, timers());
    }

    /**
     * Walks the MessageQueue's private mMessages list through its next links by reflection. It
     * counts only messages with what 100 that have not run yet.
     */
    private static int timers() {
        int n = 0;
        for (Message m = ReflectionHelpers.getField(getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            n += m.what == 100 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void muteAndSpeakerButtonsToggleTheEngine() {
        call(false);
        // Mute starts from whatever the shared VoipManager holds, so the test checks for a flip
        // rather than a fixed value.
        boolean muted = voip.isMuted;
        view(R.id.btn_mute).performClick();
        assertEquals(!muted, voip.isMuted);
        assertEquals(!muted, engine().localAudioMuted);
        boolean speaker = engine().isSpeakerphoneEnabled();
        view(R.id.btn_speaker).performClick();
        assertEquals(!speaker, engine().isSpeakerphoneEnabled());
    }

    @Test
    public void engineError1003EndsCallOthersChangeNothing() throws Exception {
        call(false);
        // Error 1002 leaves the call up. Error 1003 shows a toast, closes the screen, sends hangup
        // and clears both video frames.
        engine().handler.onError(1002);
        assertFalse(activity.isFinishing());
        engine().handler.onError(1003);
        assertEquals("The call failed", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        awaitRequest("hangup");
        assertEquals(0, ((ViewGroup) view(R.id.local_frame)).getChildCount());
        assertEquals(View.GONE, view(R.id.local_frame).getVisibility());
        assertEquals(View.GONE, view(R.id.remote_frame).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.voip_top_layout).getVisibility());
    }

    @Test
    public void resumeShowsLocalRendererOnceAndEmptyFrameTapChangesNothing() {
        call(false);
        View renderer = ((ViewGroup) view(R.id.local_frame)).getChildAt(0);
        // The renderer in local_frame is the view given to the engine for the signed-in user, id
        // 1.
        assertSame(engine().localCanvas.view, renderer);
        assertEquals(1, engine().localCanvas.uid);
        // Pausing and resuming must not add a second renderer, and tapping remote_frame while it
        // is empty swaps nothing.
        controller.pause().resume();
        view(R.id.remote_frame).performClick();
        assertSame(renderer, ((ViewGroup) view(R.id.local_frame)).getChildAt(0));
        assertEquals(0, ((ViewGroup) view(R.id.remote_frame)).getChildCount());
    }

    @Test
    public void firstRemoteVideoSwapsRenderersAndEngineEventsReachScreen() throws Exception {
        call(false);
        engine().handler.onFirstRemoteVideoDecoded(42, 640, 480, 0);
        // The first remote frame swaps the views: the peer's renderer moves into local_frame and
        // the local renderer moves into remote_frame.
        assertSame(engine().remoteCanvases.get(42).view, ((ViewGroup) view(R.id.local_frame)).getChildAt(0));
        assertSame(engine().localCanvas.view, ((ViewGroup) view(R.id.remote_frame)).getChildAt(0));
        assertEquals(View.VISIBLE, view(R.id.talk_view).getVisibility());
        Field pending = VideoActivity.class.getDeclaredField("remoteVideoPending");
        pending.setAccessible(true);
        // remoteVideoPending is private and read by reflection. It is false once remote video
        // shows and true again after the peer goes offline.
        assertFalse(pending.getBoolean(activity));
        engine().handler.onUserOffline(42, 0);
        assertTrue(pending.getBoolean(activity));
        controller.pause().stop().destroy();
        // Destroying the activity must leave no tick message queued.
        assertEquals(0, timers());
    }

    @Test
    public void pickedGiftShowsAndIsSentThenLeaves() throws Exception {
        call(false);
        assertEquals(View.VISIBLE, view(R.id.btn_talk_gift).getVisibility());
        view(R.id.btn_talk_gift).performClick();
        // Item 2 in the dialog sends gift 11, which shows in full_animation; item 0 sends gift 1,
        // which shows in giftLayout. Both areas are empty again after 3 s.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ViewGroup full = (ViewGroup) view(R.id.full_animation);
        assertEquals("Me sent gift 11 ×1", ((TextView) full.getChildAt(0)).getText().toString());
        await(() -> server.requests.contains("/gift/send?callId=" + voip.getCallId() + "&to=42&gift=11"));
        view(R.id.btn_talk_gift).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ViewGroup gifts = (ViewGroup) view(R.id.giftLayout);
        assertEquals("Me sent gift 1 ×1", ((TextView) gifts.getChildAt(0)).getText().toString());
        idle(3000);
        assertEquals(0, full.getChildCount());
        assertEquals(0, gifts.getChildCount());
    }

    @Test
    public void pushedGiftShowsWithSenderFromCache() {
        call(false);
        app.sendBroadcast(new Intent("action_evt_gift").putExtra("data", new GiftEvent(42, 1, 22, 0)));
        idle(0);
        TextView shown = (TextView) ((ViewGroup) view(R.id.full_animation)).getChildAt(0);
        // The sender name is Alice, the peer with id 42 that was passed to startVideoCall when
        // this call started, not a name carried by the broadcast.
        assertEquals("Alice sent gift 22 ×1", shown.getText().toString());
    }
}
