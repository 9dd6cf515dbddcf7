/*
 * Runs the in-call audio screen as a PureMVC mediator: it binds the views already inside the given
 * FrameLayout, reacts to call notifications by updating the status line, elapsed time and volume
 * ring, and turns taps into microphone, speaker and hangup actions. Registration binds the views
 * through xutils injection and, one second later, animates the control buttons into three columns.
 * Mute and speaker state live only in two boolean flags, which pick the button icons and decide
 * which call each tap makes next. Hanging up unregisters the mediator before announcing the
 * hangup.
 */
package com.welrorel.session.vms;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.event.controller.CommonHelper;
import com.welrorel.host.R;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.session.sound.SoundPlayer;
import com.welrorel.string.StringTool;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import org.pelrilia.Pelrilia;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CallFriendAudioVM extends Mediator {
	public static final String NAME = "CallFriendAudioVM";
	
	private FrameLayout frameLayout;
	private View contentView;
	
	@ViewInject(R.id.call_audio_volume)
	private ImageView _volumeView;
	
	@ViewInject(R.id.call_audio_desc_1)
	private TextView _tickView;
	
	@ViewInject(R.id.call_audio_muted)
	private ImageButton _muteBtn;
	
	@ViewInject(R.id.call_audio_speaker)
	private ImageButton _speakerBtn;
	
	@ViewInject(R.id.call_audio_cancel)
	private ImageButton _hangupBtn;
	
	@ViewInject(R.id.call_audio_cancel_label)
	private TextView _hangupLabel;
	
	@ViewInject(R.id.call_audio_time)
	private TextView _durationView;
	
	/**
	 * Holds only the volume-ring scale animation; creating it in the constructor lets the
	 * isRunning check work before the first volume update.
	 */
	private AnimatorSet _set;
	/**
	 * Starts true, so the first mute tap mutes the microphone; starts false here, so the first
	 * speaker tap turns the speaker on.
	 */
	private boolean _audioEnable;
	private boolean _speakerEnable;
	
	/**
	 * A second call while a mediator with this name is registered is ignored, so the first
	 * FrameLayout stays bound.
	 */
	public static void register(FrameLayout fl) {
		if (!MyFacade.get().hasMediator(NAME)) {
			MyFacade.get().registerMediator(new CallFriendAudioVM(fl));
		}
	}
	
	public static void remove(){
		MyFacade.get().removeMediator(NAME);
	}
	
	/**
	 * Yields null when no mediator with this name is registered.
	 */
	public static CallFriendAudioVM get() {
		return (CallFriendAudioVM) MyFacade.get().retrieveMediator(NAME);
	}
	
	public CallFriendAudioVM(FrameLayout fl) {
		super(NAME, null);
		frameLayout = fl;
		_set = new AnimatorSet();
		_audioEnable = true;
		_speakerEnable = false;
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[]{
			"UiVideoTick",
			"UiCallAudioEnable",
			"UiCallAudioDisable",
			"UiCallVolume",
			"CallUiLinkInterrupt",
			"CallUiConnected"
		};
	}

	@Override
	public void handleNotification(INotification notification) {
		long duration;
		switch (notification.getName()) {
		case "UiVideoTick":
			// The body must be a Long of milliseconds; the int cast binds before the division, so
			// 65000 becomes 65 seconds before formatting.
			duration = (Long) notification.getBody();
			String time = CommonHelper.timeByDuration((int) duration / 1000);
			_durationView.setText(time);
			_durationView.setVisibility(View.VISIBLE);
			break;
			
		case "UiCallAudioEnable":
			handleFriendAudioOpen();
			break;
			
		case "UiCallAudioDisable":
			handleFriendAudioClose();
			break;
			
		case "UiCallVolume":
			// The body must be an Integer level; a missing or differently typed body throws on
			// unboxing or casting.
			int volume = (Integer) notification.getBody();
			handleVolumeChanged(volume);
			break;
			
		case "CallUiLinkInterrupt":
			handleLinkInterrupt();
			break;
			
		case "CallUiConnected":
			handleLinkSuccess();
			break;
		}
	}

	@Override
	public void onRegister() {
		LogUtil.d("注册");
		// Expects the FrameLayout to already hold a child containing the call_audio view ids, such
		// as the view CallReceiveAudioVM inflates; views are injected from that child.
		contentView = frameLayout.getChildAt(0);
		x.view().inject(this, contentView);
		_tickView.setText("");
		_muteBtn.setImageResource(_audioEnable ? 
				R.drawable.ic_call_mute_audio_on : R.drawable.ic_call_mute_audio_off);
		_speakerBtn.setImageResource(_speakerEnable ?
				R.drawable.ic_call_audio_speaker_checked : R.drawable.ic_call_audio_speaker_normal);
		// Button placement reads view widths, so the layout pass has to have run before the
		// animation starts.
		ThreadHelper.runDelay(1000, new Runnable() {
			@Override
			public void run() {
				startAnimation();
			}
		});
	}

	@Override
	public void onRemove() {
		LogUtil.w("注销");
	}
	
	@Event(R.id.call_audio_muted)
	private void onTapMuteAudio(View v) {
		// The flag is read before it flips, so muting happens when the microphone was on.
		if (_audioEnable) {
			Pelrilia.muteMicrophone();
		} else {
			Pelrilia.openMicrophone();
		}
		_audioEnable = !_audioEnable;
		_muteBtn.setImageResource(_audioEnable ? 
				R.drawable.ic_call_mute_audio_on : R.drawable.ic_call_mute_audio_off);
	}
	
	@Event(R.id.call_audio_speaker)
	private void onTapSpeaker(View v) {
		// Same toggle pattern as mute: the current flag picks the call, then the flag flips and
		// the icon follows it.
		if (_speakerEnable) {
			SoundPlayer.get().closeSpeaker();
		} else {
			SoundPlayer.get().openSpeaker();
		}
		_speakerEnable = !_speakerEnable;
		_speakerBtn.setImageResource(_speakerEnable ?
				R.drawable.ic_call_audio_speaker_checked : R.drawable.ic_call_audio_speaker_normal);
	}
	
	@Event(R.id.call_audio_cancel)
	private void onTapHangup(View v) {
		// Removing first means this mediator gets none of its listed notifications while the
		// hangup is being handled.
		remove();
		MyFacade.get().sendAsyncNotification("CallSendHangup");
	}
	
	private void startAnimation(){
		// Splits the screen into three equal columns and centres a button in each; with a 1080px
		// screen and 160px buttons, the x values are 100, 460 and 820.
		int DIST = DeviceHelper.SCREEN_WIDTH_PIXELS;
	    // 第一列按钮的 x 坐标
	    int ox2x = (DIST / 3 - _hangupBtn.getWidth()) / 2;
	    // 第二列按钮的 x 坐标
	    int v2x = ox2x  + DIST / 3;
	    // 第三列按钮的 x 坐标
	    int ox3x = v2x + DIST / 3;
	    // Mute and speaker start stacked in column one and slide out from there.
	    _speakerBtn.setX(ox2x);
	    _muteBtn.setX(ox2x);
	    _hangupLabel.setVisibility(View.GONE);

	    // 显示按钮
	    ObjectAnimator V1 = ObjectAnimator.ofFloat(_hangupBtn, "alpha", 0F, 1f).setDuration(200);
	    ObjectAnimator V2 = ObjectAnimator.ofFloat(_muteBtn, "alpha", 0F, 1f).setDuration(200);
	    ObjectAnimator V3 = ObjectAnimator.ofFloat(_speakerBtn, "alpha", 0F, 1f).setDuration(200);
	    // 旋转按钮
	    ObjectAnimator A1 = ObjectAnimator.ofFloat(_muteBtn, "rotation", 0F, 360 * 3F).setDuration(500);
	    ObjectAnimator A2 = ObjectAnimator.ofFloat(_speakerBtn, "rotation", 0F, 360 * 3F).setDuration(500);
	    // 移动取消按钮
	    ObjectAnimator T1 = ObjectAnimator.ofFloat(_hangupBtn, "x", _hangupBtn.
	            getX(), ox2x).setDuration(200);
	    // 移动静音和扬声器按钮
	    ObjectAnimator T2 = ObjectAnimator.ofFloat(_muteBtn, "x", ox2x , v2x).setDuration(200);
	    ObjectAnimator T3 = ObjectAnimator.ofFloat(_speakerBtn, "x", ox2x, ox3x).setDuration(200);

	    AnimatorSet set = new AnimatorSet();
	    // Order: hangup slides to column one (200ms), then all three fade in together, then, once
	    // the hangup fade ends, mute and speaker spin three full turns while sliding to columns
	    // two and three.
	    set.play(T1); // 1. 移动取消按钮到第一列
	    set.play(V1).with(V2).with(V3).after(T1);
	    set.play(A1).with(A2).after(200).after(V1);
	    set.play(T2).with(T3).after(200).after(V1);
	    set.start();
	}

	// 对方静音时
	private void handleFriendAudioClose() {
		_tickView.setText(StringTool.get().getCallTargetMuteMe(VideoRoom.get().getTargetID()));
	}
	
	// 对方取消静音时
	private void handleFriendAudioOpen() {
		_tickView.setText("");
	}
	
	// 处理音量变化通知
	private void handleVolumeChanged(int level) {
		LogUtil.d("当前音量:" + level + ":" + _set.isRunning());
	    // Scale grows 0.15 per level starting at level 0, so level 0 gives 1.15 and level 3 gives
	    // 1.6.
	    float v = 1.0F + (float) (((double)0.15) * (level + 1));
	    // Volume updates that arrive while a scale animation is still running are dropped rather
	    // than queued. A fresh _set is created with new animators on every start.
	    if (! _set.isRunning()) {
	        _set = new AnimatorSet();
	        ObjectAnimator o1 =  ObjectAnimator.ofFloat(_volumeView, "scaleX", _volumeView.getScaleX(), v).setDuration(200);
	        ObjectAnimator o2 =  ObjectAnimator.ofFloat(_volumeView, "scaleY", _volumeView.getScaleY(), v).setDuration(200);
	        _set.setInterpolator(new AccelerateDecelerateInterpolator());
	        _set.playTogether(o1,o2);
	        _set.start();
	    }
	}
	
	// 连接中断
	private void handleLinkInterrupt() {
		// The status line keeps this text until a connected notification or a friend-audio change
		// replaces it.
		_tickView.setText(R.string.call_interrupt);
	}
	
	// 连通成功
	private void handleLinkSuccess() {
		_tickView.setText("");
	}
}
