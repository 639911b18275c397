/*
 * Runs the video call screen. onCreate reads the call settings from the intent extras, registers
 * this activity as the VoipManager listener and passes the settings and the two video frames to
 * VoipManager.startCall. Engine callbacks such as the first decoded remote frame, a user going
 * offline or an engine error are posted to the UI thread before they touch any view.
 * setupSurfaceView creates the local and remote renderer views once and places them in localFrame
 * or remoteFrame according to activeViewIndex, and onSwitchLocalRemote swaps their map entries and
 * lays them out again. A main-looper handler drives the call-time refresh (what 100) and the
 * auto-hide of the top bar (what 1000). Gifts sent from this screen and gifts received through the
 * "action_evt_gift" broadcast are both shown through showGift.
 */
package com.braranor.pixy.application.voip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.azus.android.util.AZusLog;
import com.braranor.cocovoice.engine.VoiceEngineManager;
import com.braranor.pixy.R;
import com.braranor.pixy.app.gift.proto.EGiftId;
import com.braranor.pixy.application.cache.UserModelCache;
import com.braranor.pixy.application.common.BaseActivity;
import com.braranor.pixy.application.speech.SpeechManager;
import com.braranor.pixy.biz.service.ServiceManager;
import com.braranor.pixy.biz.service.account.AccountManager;
import com.braranor.pixy.biz.service.gift.GiftEvent;
import com.braranor.pixy.biz.service.gift.GiftRecord;
import com.braranor.pixy.biz.voip.config.ECodecType;
import com.braranor.pixy.biz.voip.config.VoipConfig;
import com.braranor.pixy.common.util.NetworkUtil;
import com.braranor.pixy.common.widgets.PixyImageView;
import com.braranor.pixy.common.widgets.gift.GiftListener;
import com.braranor.pixy.common.widgets.gift.fullscreen.FullscreenGiftController;
import com.braranor.pixy.common.widgets.gift.normal.GiftModel;
import com.braranor.pixy.common.widgets.gift.normal.NormalGiftLayout;
import com.braranor.pixy.dao.model.UserModel;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

public class VideoActivity extends VoipBaseActivity implements View.OnClickListener,VoipEvents.Listener{
	
	private static final String logTag = "VideoActivity";
	
	private View outcallLayout;
	/**
	 * Key in surfaceViews of the view that was last chosen by a switch. At 0 the remote renderer
	 * sits in remoteFrame and the local one in localFrame. At any other key the two are placed the
	 * other way round.
	 */
	private int activeViewIndex = 0;
	
    private ImageView acceptIcon;
	private TextView timeText;

	private View rootView;
	private TextView statusText;

	private TextView nameText;

	private PixyImageView avatarImage;

	private Button muteButton;
	private ImageView switchVoiceButton;
	private ImageView outcallHangupButton;
	private ImageView incomingHangupButton;
	private ImageView acceptButton;
	
	private View incomeLayout;
	private View voipTopLayout;
	private View toastView;
	private View talkView;
	
	private ListView msgList;
	private MessageAdapter msgAdapter;

	private NormalGiftLayout giftLayout;
	private LinearLayout fullAnimationLayout;
	private FullscreenGiftController fullscreenGiftController;

	/**
	 * Receives the call-time ticks while the call is talking and the top-bar auto-hide message
	 * after a delay.
	 */
	private HashSet<String> idSet = new HashSet<>();
	private HashSet<String> nameSet = new HashSet<>();
	private List<GiftRecord> giftRecords = new ArrayList<>();

	private boolean initialized;

	// refreshes the call time every second while message 100 is queued
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 100) {
				timeText.setText(VoipManager.getInstance().getCallTimeText());
				msg.setTarget(this);
				uiHandler.sendEmptyMessageDelayed(100, 1000);
			} else if (msg.what == 1000) {
				hideTopLayout();
			}
		}
	};
	
	/**
	 * Checked one by one in onCreate by index 0, 1 and 2.
	 */
	private static final String[] requiredPermissions = {android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

	
	@Override
	protected void hideTopLayout() {
		// Hides nothing unless the call is talking, so the top bar and outgoing layout stay
		// visible while ringing and after the call ends.
		if(VoipManager.getInstance().isTalking()) {
			voipTopLayout.setVisibility(View.GONE);
			hideOutcallLayout();
		}
	}

	@Override
	protected void hideOutcallLayout() {
		outcallLayout.setVisibility(View.GONE);
	}

	@Override
	protected void refreshViews() {	}
	
	@Override
	public void onCallAccepted() {
		incomeLayout.setVisibility(View.GONE);
		hideOutcallLayout();
		super.onCallAccepted();
	}

	@Override
	public void onVoipSuccess() {

		AZusLog.d(logTag, "onVoipSuccess");

		// Connection start time, kept in the base class.
		connectTime = System.currentTimeMillis();

		// A non-zero voipType takes the video path. Type 0 has both frames hidden in
		// setupCallViews.
		if(VoipManager.getInstance().voipType != 0)
		{
			remoteFrame.setVisibility(View.VISIBLE);
			// Restarts the auto-hide so the top bar disappears 5 s after the connection.
			uiHandler.removeMessages(1000);
			uiHandler.sendEmptyMessageDelayed(1000,5000);
			if(!isIncoming)
			{
				updateCallTime();
			}

			hideSystemUI(getWindow().getDecorView());

			// Audio moves to the speaker only when neither a wired headset nor the headset that
			// NetworkUtil reports is present.
			if (!audioManager.isWiredHeadsetOn() && !NetworkUtil.isHeadsetConnected()){
				VoipManager.getInstance().enableSpeaker();
				onSpeakerChanged();
			}

			// A null tag means triggerRemoteClick has not run yet. While minimized, the click goes
			// to the remote_frame branch of onClick, which shows the top layout and notifies
			// remoteClickListener.
			if(remoteFrame.getTag() == null && callHelper.isMinimized())
			{
				triggerRemoteClick();
			}
		}

		VoipManager.getInstance().isTalking();
		updateMuteButton();
	}


    @Override
    protected View getToastView() {
        return toastView;
    }

    @Override
	public void endCall(final boolean serverOfferEnabled,final long time) {
		// After the base class ends the call, the top bar is forced visible and the lock view
		// shown. Hangup, accept, mute and switch are disabled so no second call action can be
		// issued.
		super.endCall(serverOfferEnabled,time);
		showTopLayout();
		statusText.setText(R.string.call_ended);
		findViewById(R.id.lock_view).setVisibility(View.VISIBLE);
		this.outcallHangupButton.setEnabled(false);
		this.incomingHangupButton.setEnabled(false);
		this.acceptButton.setEnabled(false);
		muteButton.setEnabled(false);
		switchVoiceButton.setEnabled(false);
		updateMuteButton();
		nameText.setEnabled(false);
	}

	@Override
	public void onCallClosed(boolean isLocalInterrupt) {

		super.onCallClosed(isLocalInterrupt);
		// Detaches both renderer views and hides the frames. Both handler messages are removed so
		// the time refresh and auto-hide stop once the call is closed.
		localFrame.removeAllViews();
		remoteFrame.removeAllViews();
		remoteFrame.setVisibility(View.GONE);
		localFrame.setVisibility(View.GONE);
		outcallLayout.setBackgroundDrawable(null);
		voipTopLayout.setVisibility(View.VISIBLE);
		uiHandler.removeMessages(1000);
		uiHandler.removeMessages(100);

		AZusLog.d(logTag, "onVoipSuccess mVoipType == "+ VoipManager.getInstance().voipType);
		onCallFinished();
	}

	@Override
	protected void setupCallViews() {
		// Three cases are handled. In a started video call (voipType 1) the frames are bound and
		// the method returns early, leaving the buttons untouched. In an incoming call not yet
		// started the incoming layout is shown. In an outgoing call it is hidden. The last two
		// cases end with the call buttons disabled until onResume or the delayed accept enables
		// them again.
		talkView.setVisibility(View.GONE);
		if(callStarted) {
			incomeLayout.setVisibility(View.GONE);
			updateCallTime();

			if(VoipManager.getInstance().voipType == 1) {
				VoipManager.getInstance().setVideoFrames(localFrame, remoteFrame);
				localFrame.setVisibility(View.VISIBLE);
				if(VoipManager.getInstance().hasRemoteVideo()) {
					remoteFrame.setVisibility(View.VISIBLE);
				} else if(isIncoming) {
					incomeLayout.setVisibility(View.VISIBLE);
					hideOutcallLayout();
				}
				return;
			}
		} else if(isIncoming) {
			incomeLayout.setVisibility(View.VISIBLE);
			hideOutcallLayout();
		} else {
			incomeLayout.setVisibility(View.GONE);
		}
		
		if(VoipManager.getInstance().voipType == 0) {
			remoteFrame.setVisibility(View.GONE);
			localFrame.setVisibility(View.GONE);
			outcallLayout.setBackgroundDrawable(null);
		}
		disableCallButtons();
	}

	@Override
    protected void showTopLayout() {
		voipTopLayout.setVisibility(View.VISIBLE);

		// The call time is refreshed only while talking.
		if(VoipManager.getInstance().isTalking())
			updateCallTime();

        super.showTopLayout();
    }

	private long startTime;

	@Override
	protected void updateCallTime() {
	}

	@Override
	protected void updateCallButtons() {

		if(VoipManager.getInstance().voipType == 1)
			return;

		if(!VoipManager.getInstance().isRecording && isIncoming) {
		}
	}

    @Override
    public void onRinging() {
    }

    @Override
    public void initLocalVideo() {
        // localVideoReady makes this run once. It is skipped while minimized, and onResume calls
        // it only when not minimized.
        if(localVideoReady)
    			return;

    		if(callHelper.isMinimized())
    			return;

    		localVideoReady = true;
    		localFrames = new FrameLayout[]{(FrameLayout) remoteFrame};

    		// -1 is not a positive uid, so only the local renderer is created and put in place.
    		setupSurfaceView(-1);
    	}

	public void onCallFinished() {
	}
	
	@Override
	protected void onTalkStarted() {
		startTime = System.currentTimeMillis();
		
		incomeLayout.setVisibility(View.GONE);
		voipTopLayout.setVisibility(View.GONE);
		talkView.setVisibility(View.VISIBLE);
		hideOutcallLayout();
		// One timer, even when talking starts again.
		uiHandler.removeMessages(100);
		uiHandler.sendEmptyMessage(100);
		
		findViewById(R.id.lock_view).setVisibility(View.GONE);
		// Lays out again starting from whatever view is currently the first child of remoteFrame.
		onSwitchLocalRemote(remoteFrame);
	}
	
	private boolean remoteVideoPending = true;
	
	@Override
	public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, int elapsed) {
		// Runs on the engine's callback thread. The flag is cleared at once, and all view work is
		// posted to the UI thread.
		remoteVideoPending = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Trace with uid 42 and activeViewIndex 0. setupSurfaceView(42) puts the remote
				// view in remoteFrame. The click from triggerRemoteClick then swaps the views so
				// remote goes to localFrame and local to remoteFrame, unless the call is
				// minimized. onTalkStarted then calls onSwitchLocalRemote(remoteFrame) again.
				setupSurfaceView(uid);
				if(remoteFrame.getTag() == null) {
					triggerRemoteClick();
				}
				onVideoSizeChanged(width, height);
				onTalkStarted();
			}
		});
	}

	public void triggerRemoteClick() {
		// The tag records that the automatic click has happened. performClick goes through
		// onClick, which also restarts the 2.5 s auto-hide.
		remoteFrame.setTag(true);
		remoteFrame.performClick();
	}
	
	@Override
	public void onUserOffline(int uid) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Marks remote video as pending again so a later decoded frame is handled as a
				// first frame.
				remoteVideoPending = true;
				
				if(isFinishing()) return;
			}
		});
		
	}

	@Override
	public void onUserJoined(int uid) {
	}

	@Override
	public void onQualityChanged(int first, int second) {
	}

	@Override
	public void onSpeakerChanged() {
	}

	@Override
	public void showChangeText(String text, int code) {
		// Shows the code in front of the text in a small font inside the name field.
		nameText.setText(code + " After Change:" + text);
		nameText.setTextSize(9.0F);
	}

	private FrameLayout[] localFrames;
	
	private void onVideoSizeChanged(int width, int height) {

	}

	private void setupSurfaceView(final int remoteUid) {

        Log.e("jrk","========setupSurfaceView======="
                + remoteUid);
        AZusLog.i(logTag, "TRACE REMOTE remote video " + remoteUid
                + " decoded");
        // The remote renderer is created only for a positive uid and only once. It is bound to
        // that uid in hidden (cropping) render mode and stored under the uid.
        if (remoteUid > 0 && remoteSurfaceView == null) {
            remoteSurfaceView = RtcEngine.CreateRendererView(getApplicationContext());
            remoteSurfaceView.setVisibility(View.VISIBLE);
            VoiceEngineManager.getInstance().getRtcEngine().setupRemoteVideo(new VideoCanvas(remoteSurfaceView, VideoCanvas.RENDER_MODE_HIDDEN, remoteUid));
            surfaceViews.put(remoteUid, remoteSurfaceView);
        }

        // The local renderer is created once, bound to the local uid and stored under key 0.
        if(localSurfaceView == null){
            localSurfaceView = RtcEngine.CreateRendererView(getApplicationContext());
            localSurfaceView.setVisibility(View.VISIBLE);
            VoiceEngineManager.getInstance().setupLocalVideo(VoipManager.getInstance().getLocalUid(),localSurfaceView);
            surfaceViews.put(0, localSurfaceView);
        }


        ViewGroup oldParentView,newParentView;
        if(activeViewIndex== 0){
            oldParentView = remoteFrame;
            newParentView = localFrame;
        }
        else {
            oldParentView = localFrame;
            newParentView = remoteFrame;
        }

        // Both frames are emptied and made visible before the renderers are attached again.
        oldParentView.removeAllViews();
        newParentView.removeAllViews();

        oldParentView.setVisibility(View.VISIBLE);
        newParentView.setVisibility(View.VISIBLE);

		if (remoteSurfaceView != null) {
			// A View can have only one parent, so each renderer is detached from its current frame
			// before addView.
			if (remoteSurfaceView.getParent() != null) {
				((ViewGroup) remoteSurfaceView.getParent()).removeView(remoteSurfaceView);
			}

			oldParentView.addView(remoteSurfaceView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}

		if (localSurfaceView != null) {
			if (localSurfaceView.getParent() != null) {
				((ViewGroup) localSurfaceView.getParent()).removeView(localSurfaceView);
			}

			newParentView.addView(localSurfaceView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}

        // Both renderers are asked to be on top, and the one in oldParentView is also marked as a
        // media overlay. Each branch returns early if the other renderer does not exist yet.
        if(oldParentView == remoteFrame) {

			if(remoteSurfaceView!= null) {
				remoteSurfaceView.setZOrderOnTop(true);
				remoteSurfaceView.setZOrderMediaOverlay(true);
			}

			if(localSurfaceView == null) return;
			localSurfaceView.setZOrderOnTop(true);
			localSurfaceView.setZOrderMediaOverlay(false);
        }
        else {

        	if(localSurfaceView!= null) {
				localSurfaceView.setZOrderOnTop(true);
				localSurfaceView.setZOrderMediaOverlay(true);
			}
			if(remoteSurfaceView == null) return;
			remoteSurfaceView.setZOrderOnTop(true);
			remoteSurfaceView.setZOrderMediaOverlay(false);
		}
	}

	private SurfaceView localSurfaceView;
	private SurfaceView remoteSurfaceView;
	private ViewGroup localFrame;
	private ViewGroup remoteFrame;
	/**
	 * Maps key 0 to the local renderer and a remote uid to the remote renderer until
	 * onSwitchLocalRemote swaps their values. It is iterated in ascending key order.
	 */
	private TreeMap<Integer,SurfaceView> surfaceViews = new TreeMap<Integer, SurfaceView>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Checks short-circuit. The first one that returns false finishes the activity, with
		// request code 22 for all three.
		if (!requestPermissionIfNeeded(requiredPermissions[0], 22)
				||!requestPermissionIfNeeded(requiredPermissions[1], 22)
				||!requestPermissionIfNeeded(requiredPermissions[2], 22)) {
			// super.onCreate must still run before finish, because Android requires it in every
			// onCreate.
			super.onCreate(savedInstanceState);
			finish();
			return;
		}

		try {
			super.onCreate(savedInstanceState);
			// A recreated instance or a call that is no longer alive closes the screen instead of
			// starting a call again.
			if (savedInstanceState != null || !callHelper.isCallAlive()) {
				finish();
				return;
			}

			VoipConfig config = (VoipConfig) getIntent().getExtras().get("key_voipconfig");
			// The stored int is used as an index into ECodecType.values(). With no extra it is 0,
			// the first constant.
			int codecType = getIntent().getIntExtra("key_voicecodetype", 0);
			// The listener is set before startCall so events raised while the call starts reach
			// this activity.
			VoipManager.getInstance().setListener(this);
			String offer = getIntent().getStringExtra("key_rtcoffer");
			long relayRandKey = getIntent().getLongExtra("key_relayrandkey", 0);
			String aesKey = getIntent().getStringExtra("key_aeskey");
			boolean disablep2p = getIntent().getBooleanExtra("key_disablep2p", false);
			VoipManager.getInstance().startCall(isIncoming, peerUser, localFrame, remoteFrame, config, ECodecType.values()[codecType], offer, relayRandKey, aesKey, disablep2p);
			VoipManager.getInstance().videoShown = true;
			initialized = false;
			VoiceEngineManager.getInstance().setActivity(new WeakReference<VoipBaseActivity>(this));
		} catch (Exception e) {
			e.printStackTrace();
		}

        speechManager = new SpeechManager(getApplication(), AccountManager.getCurrentUser().getUserId(), false, getSpeechListener());

	}

	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			dialog.dismiss();

			// Only the negative button acts, and it is handled exactly like a tap on the incoming
			// hangup button. All other buttons just dismiss the dialog.
			switch(which) {
			
				case DialogInterface.BUTTON_NEGATIVE:
					VideoActivity.this.onClick(incomingHangupButton);
					break;
				
				default:
					break;
			
			}
		}
	};

	@Override
	protected void initViews() {
		rootView = findViewById(R.id.root);
		timeText = findViewById(R.id.time);
		statusText = findViewById(R.id.status_text);
		acceptIcon = findViewById(R.id.btn_accept);
		nameText = findViewById(R.id.name_text);
		avatarImage = findViewById(R.id.avatar);
		muteButton = findViewById(R.id.btn_mute);
		switchVoiceButton = findViewById(R.id.switch_voice);
		outcallHangupButton = findViewById(R.id.btn_outcall_hangup);
		incomingHangupButton = findViewById(R.id.btn_incomecall_hangup);
		acceptButton = findViewById(R.id.btn_accept);
		incomeLayout = findViewById(R.id.income_layout);
		voipTopLayout = findViewById(R.id.voip_top_layout);
		toastView = findViewById(R.id.toast_view);
		talkView = findViewById(R.id.talk_view);
		msgList = findViewById(R.id.msg);
		msgAdapter = new MessageAdapter(this);
		msgList.setAdapter(msgAdapter);
		outcallLayout = findViewById(R.id.layout_outcall);

		// These four buttons are null-checked. The talk hangup, talk gift, speaker and remote
		// frame views are assumed to exist.
		if(muteButton != null) {
			muteButton.setOnClickListener(this);
			muteButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					event.getAction();
					return false;
				}
			});
		}
		if(outcallHangupButton != null) {
			outcallHangupButton.setOnClickListener(this);
		}
		if(incomingHangupButton != null) {
			incomingHangupButton.setOnClickListener(this);
		}
		if(acceptButton != null) {
			acceptButton.setOnClickListener(this);
		}
		findViewById(R.id.btn_talk_hangup).setOnClickListener(this);
		findViewById(R.id.btn_talk_gift).setOnClickListener(this);

		localFrame = findViewById(R.id.local_frame);
		remoteFrame = findViewById(R.id.remote_frame);
		remoteFrame.setOnClickListener(this);
		findViewById(R.id.btn_speaker).setOnClickListener(this);
		giftLayout = findViewById(R.id.giftLayout);
		fullAnimationLayout = findViewById(R.id.full_animation);
		fullscreenGiftController = new FullscreenGiftController(fullAnimationLayout);
		giftLayout.setGiftListener(new GiftListener() {
			@Override
			public void onGiftClicked(long id) {
			}
		});

		// The gift button is made visible only for outgoing calls.
		if(!isIncoming) {
			findViewById(R.id.btn_talk_gift).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void loadAvatar() {
		avatarImage.loadImage(peerUser.getAvatarUrl());
	}

	@Override
	public void onEngineError(int id) {
		// Only id 1003 is handled, and handling moves to the UI thread because engine callbacks
		// arrive on another thread.
		if (id == 1003) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callHelper.handleEngineError(new WeakReference<BaseActivity>(VideoActivity.this));
				}
			});
		}
	}

	@Override
	protected void refreshState() {
	}

	private void disableCallButtons() {
		// Buttons are looked up by id, so this works even before the fields are assigned.
		findViewById(R.id.btn_incomecall_hangup).setEnabled(false);
		findViewById(R.id.btn_outcall_hangup).setEnabled(false);
		findViewById(R.id.btn_talk_hangup).setEnabled(false);
		findViewById(R.id.btn_accept).setEnabled(false);
		findViewById(R.id.btn_incomecall_hangup).setEnabled(false);
	}
	
	private void enableCallButtons() {
		findViewById(R.id.btn_incomecall_hangup).setEnabled(true);
		findViewById(R.id.btn_outcall_hangup).setEnabled(true);
		findViewById(R.id.btn_talk_hangup).setEnabled(true);
		findViewById(R.id.btn_accept).setEnabled(true);
		findViewById(R.id.btn_incomecall_hangup).setEnabled(true);
	}
	
	@SuppressLint("NewApi")
	private void resetCallUi() {
	}
	
	@Override
	protected void showCallInfo() {
		nameText.setText(peerUser.getNickName());
		
		// Incoming calls show the brand view and the incoming-video status. Outgoing calls hide
		// the brand view.
		if(isIncoming) {
			statusText.setText(R.string.call_incoming_video);
			findViewById(R.id.zarlla_call_brand).setVisibility(View.VISIBLE);
		} else {
			// outgoing call
			statusText.setText(R.string.phone_verification_call_calling);
			findViewById(R.id.zarlla_call_brand).setVisibility(View.GONE);
		}
		loadAvatar();
	}
	
	@Override
	protected void updateMuteButton() {
	}

	@Override
	public void onMessage(String text) {
	}

	public void sendGift(int gift_id) {
		// The current user is the sender, with a count of 1 and the current time. The receiver
		// comes from the cache by peerUid. The gift is shown locally before the gift service sends
		// it with the call id.
		UserModel self = AccountManager.getCurrentUser();
		GiftModel model = new GiftModel(self.getUserId(), self.getNickName(), self.getAvatarPreUrl(),
				gift_id, 1, self.getLiveType(), self.getLevel(), System.currentTimeMillis(), self.getVipLevel(), self.getVipExpired());

		UserModel userModel = UserModelCache.getUser(VoipManager.getInstance().peerUid);
		model.setReceiver(userModel);
		showGift(model);
		ServiceManager.getInstance().getGiftService().sendGift(VoipManager.getInstance().getCallId(), VoipManager.getInstance().peerUid, gift_id);
	}

	private void showGift(GiftModel model) {
		int giftId = model.getGiftId();

		// Boat, car and ids 20 to 25 play full screen. For example id 22 goes full screen, while
		// id 26 goes to giftLayout unless it equals the BOAT or CAR value.
		if (giftId == EGiftId.BOAT.getValue() || giftId == EGiftId.CAR.getValue() || (giftId >= 20 && giftId <= 25)) {
			fullscreenGiftController.show(model);
		} else {
			giftLayout.addGift(model);
		}
	}

	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		super.onBroadcastReceived(context, intent);
		// The sender and receiver of a received gift are both looked up in UserModelCache by uid.
		// The sender is also attached to the event.
		if (intent.getAction().equals("action_evt_gift")) {
			GiftEvent event = (GiftEvent) intent.getSerializableExtra("data");
			UserModel sender = UserModelCache.getUser(event.getFromUid());
			event.setSender(sender);

			GiftModel model = new GiftModel(sender.getUserId(), sender.getNickName(), sender.getAvatarPreUrl(),
					event.getGiftId(), 1, sender.getLiveType(), sender.getLevel(), event.getTime(),sender.getVipLevel(), sender.getVipExpired());

			UserModel userModel = UserModelCache.getUser(event.getToUid());
			model.setReceiver(userModel);
			showGift(model);
		}
	}

	@Override
	protected void addFilterActions(IntentFilter filter) {
		super.addFilterActions(filter);
		// Without this action the gift broadcasts would never reach onBroadcastReceived.
		filter.addAction("action_evt_gift");
	}

	private SpeechManager speechManager;

	@SuppressLint("NewApi") @Override
	public void onClick(View v) {
		
		// Any click restarts the top-bar auto-hide with a 2.5 s delay.
		uiHandler.removeMessages(1000);
		uiHandler.sendEmptyMessageDelayed(1000, 2500);
		
		switch(v.getId()) {

			case R.id.btn_outcall_hangup:
			case R.id.btn_talk_hangup:
			case R.id.btn_incomecall_hangup:

				// The buttons are disabled first so a second tap cannot send another hangup. An
				// incoming call that never connected is rejected, and every other call is hung up.
				disableCallButtons();
				
				if(isIncoming && !VoipManager.getInstance().isConnected()) {
					VoipManager.getInstance().rejectCall();
				} else {
					VoipManager.getInstance().hangUp();
				}
				endCall(true, 2000);
				break;
			
			case R.id.btn_accept:
				disableCallButtons();
	            startTime = System.currentTimeMillis();
				callHelper.stopRinging();
				onSpeakerChanged();
				// acceptCall runs 700 ms after ringing stops, and the buttons are enabled again
				// only then.
				runDelayed(new Runnable() {
					@Override
					public void run() {
						VoipManager.getInstance().acceptCall();
						enableCallButtons();
					}
				}, 700);
				resetCallUi();
				
				break;

			case R.id.btn_mute:
				// The flag is flipped on VoipManager and then applied to the engine.
				VoipManager.getInstance().isMuted = !VoipManager.getInstance().isMuted;
				VoipManager.getInstance().applyMute();
				updateMuteButton();
				break;
			
			case R.id.btn_speaker: 
				VoipManager.getInstance().toggleSpeaker();
				onSpeakerChanged();
				break;
				
			case R.id.btn_talk_gift:
				SendGiftDialog sendGiftDialog = new SendGiftDialog(this);
				sendGiftDialog.show();
				// falls through to the remote frame handling
				
			case R.id.remote_frame:
				
				// While minimized, a tap shows the top bar and notifies the remote click listener
				// instead of switching views. This also applies to the gift case that falls
				// through.
				if(callHelper.isMinimized()) {
					
					showTopLayout();
					
					if(VoipManager.getInstance().remoteClickListener!= null)
						VoipManager.getInstance().remoteClickListener.onRemoteClick();
					
					return;
				}
				onSwitchLocalRemote(v);
				break;
			default:
				break;
		
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		VoipManager.getInstance().isTalking();

		updateMuteButton();
		
		// The local video is set up only when the screen is not minimized. The call buttons are
		// enabled on every resume.
		if(!callHelper.isMinimized())
			initLocalVideo();
		
		enableCallButtons();
	}

	@Override
	protected void onDestroy() {
		// Null removes every pending message, so no time tick or hide can touch views after
		// destroy.
		uiHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onViewsCreated() {
		super.onViewsCreated();
	}

	public void onSwitchLocalRemote(View view) {

		int localIndex;
		View childView;
		try {
            // The first child of the tapped frame is taken. A view that is not a FrameLayout ends
            // the switch.
            childView = ((FrameLayout) view).getChildAt(0);
        }catch (Exception e){
            e.printStackTrace();
                return;
        }


        boolean isChosen = false;
        int chosenIndex = 0;
        // Finds the map key of that child by identity. If the frame holds no known renderer,
        // nothing changes.
        for(Integer index : surfaceViews.keySet()){
        	if(surfaceViews.get(index) == childView){
        		chosenIndex = index;
        		isChosen = true;
        		break;
			}
		}

		if(!isChosen) return;

		localIndex = activeViewIndex;

		// The values at the active key and the chosen key are swapped. Trace with uid 42: tapping
		// remoteFrame with activeViewIndex 0 and {0: local, 42: remote} gives chosenIndex 42. The
		// map becomes {0: remote, 42: local}, activeViewIndex becomes 42, and setupSurfaceView
		// moves the remote view to localFrame.
		SurfaceView localView = surfaceViews.get(localIndex);
		surfaceViews.put(localIndex,surfaceViews.get(chosenIndex));
		surfaceViews.put(chosenIndex,localView);


        switchRemoteView(localIndex,chosenIndex);

        activeViewIndex = chosenIndex;
	}

	private void switchRemoteView(int oneIndex,int theOtherIndex){
        // activeViewIndex is set before setupSurfaceView, because that method reads it to decide
        // which frame gets which renderer.
        activeViewIndex = theOtherIndex;
        setupSurfaceView(theOtherIndex);
    }

}
