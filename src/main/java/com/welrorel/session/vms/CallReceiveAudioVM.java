/*
 * Drives the incoming-call audio screen as a PureMVC mediator: on registration it replaces the
 * FrameLayout contents with the call_audio layout, shows the caller's photo and nickname, and
 * keeps the reject and accept buttons disabled until they fade in. Notifications reveal the
 * buttons, update a status line that cycles one to three trailing dots, animate the accepted
 * state, or remove the mediator when video is enabled. Taps on reject and accept only send
 * notifications; the button layout reacts when the matching notification comes back.
 */
package com.welrorel.session.vms;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.host.R;
import com.welrorel.string.StringTool;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CallReceiveAudioVM extends Mediator {
	public static final String NAME = "CallReceiveAudioVM";
	
	@ViewInject(R.id.call_audio_background)
	private ImageView _backgroundView;
	
	@ViewInject(R.id.call_audio_photo)
	private CircleImageView _photoView;
	
	@ViewInject(R.id.call_audio_name)
	private TextView _nameView;
	
	@ViewInject(R.id.call_audio_desc_1)
	private TextView _tickView;
	
	@ViewInject(R.id.call_audio_cancel)
	private ImageButton _hangupBtn;
	
	@ViewInject(R.id.call_audio_cancel_label)
	private TextView _hangupLabel;
	
	@ViewInject(R.id.call_audio_retry)
	private ImageButton _acceptBtn;
	
	@ViewInject(R.id.call_audio_retry_label)
	private TextView _acceptLabel;
	
	/**
	 * Counts status updates so the trailing dots cycle; incremented on every tick.
	 */
	private int _dots;
	private View contentView;
	private FrameLayout frameLayout;
	private HumanEntity entity;
	
	/**
	 * Duplicate registrations under this name are ignored, keeping the first FrameLayout and
	 * entity.
	 */
	public static void register(FrameLayout fl, HumanEntity entity) {
		if (!MyFacade.get().hasMediator(NAME)) {
			MyFacade.get().registerMediator(new CallReceiveAudioVM(fl, entity));
		}
	}
	
	public static void remove() {
		MyFacade.get().removeMediator(NAME);
	}
	
	public static CallReceiveAudioVM get() {
		return (CallReceiveAudioVM) MyFacade.get().retrieveMediator(NAME);
	}
	
	public CallReceiveAudioVM(FrameLayout fl, HumanEntity entity) {
		super(NAME, null);
		_dots = 0;
		frameLayout = fl;
		this.entity = entity;
	}
	
	@Override
	public String[] listNotificationInterests() {
		return new String[]{
				"UiVideoReceiveShowButtons",
				"UiVideoUpdateTick",
				"CallUiAcceptTarget",
				"UiCallVideoEnable"
		};
	}

	@Override
	public void handleNotification(INotification notification) {
		String id = "";
		switch (notification.getName()) {
		case "UiCallVideoEnable":
			// Switching to video removes this mediator, so it receives no further notifications.
			remove();
			break;
			
		case "UiVideoReceiveShowButtons":
			showButtonFrame();
			break;
			
		case "UiVideoUpdateTick":
			// The body is the state code mapped to text in updateUITick, and the notification type
			// carries the id used for the busy and receive strings.
			int type = (Integer)notification.getBody();
			id = notification.getType();
			updateUITick(type, id);
			break;
			
		case "CallUiAcceptTarget":
			notifyCallAccepted();
			break;
		}
	}

	@Override
	public void onRegister() {
		LogUtil.d("注册");
		LayoutInflater inflater = (LayoutInflater) x.app().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating without a parent and clearing the FrameLayout first leaves this layout as its
		// only child at index 0.
		contentView = inflater.inflate(R.layout.call_audio, null);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		frameLayout.removeAllViews();
		frameLayout.addView(contentView, param);
		x.view().inject(this, contentView);
		
		// One decoded thumbnail bitmap fills both the round photo and the background image.
		Bitmap bitmap = BitmapFactory.decodeFile(entity.getPhotoThumbnail());
		_photoView.setImageBitmap(bitmap);
		_nameView.setText(entity.getNickname());

		_backgroundView.setImageBitmap(bitmap);
		
		// Buttons stay untappable until showButtonFrame places and enables them.
		_hangupBtn.setEnabled(false);
		_acceptBtn.setEnabled(false);
		
		// Runs the reveal on a timer as well as on notification; the alpha guard in
		// showButtonFrame keeps the second call from doing anything.
		ThreadHelper.runDelay(500, new Runnable() {
			@Override
			public void run() {
				showButtonFrame();
			}
		});
	}

	@Override
	public void onRemove() {
		LogUtil.d("注销");
	}
	
	private void blur(Bitmap bkg, View view) {
        float radius = 25;

        Bitmap overlay = bkg;

        RenderScript rs = RenderScript.create(x.app());

        Allocation overlayAlloc = Allocation.createFromBitmap(rs, overlay);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(
                rs, overlayAlloc.getElement());

        blur.setInput(overlayAlloc);

        blur.setRadius(radius);

        blur.forEach(overlayAlloc);

        overlayAlloc.copyTo(overlay);

        view.setBackground(new BitmapDrawable(x.app().getResources(), bkg));

        rs.destroy();
	}
	
	@Event(R.id.call_audio_cancel)
	private void onTapReject(View v) {
		// Sent with sendNotification rather than the async variant used for hangup in
		// CallFriendAudioVM.
		MyFacade.get().sendNotification("CallRejectTarget");
	}
	
	@Event(R.id.call_audio_retry)
	private void onTapAccept(View v) {
		MyFacade.get().sendNotification("CallAcceptTarget");
	}
	
	public void updateUITick(int state, String id) {
		// Post-increment makes successive calls give 0, 1, 2, 0 and so on, appending one, two,
		// three, then one dot again.
		int dots = _dots++ % 3;
		String contentText = "";
		switch (state) {
		// A state outside 0 to 6 leaves the text empty, so only the dots show.
		case 0:
			contentText = x.app().getResources().getString(R.string.call_sending_2);
			break;
			
		case 1:
			contentText = x.app().getResources().getString(R.string.call_receive_connecting);
			break;
			
		case 2:
			contentText = x.app().getResources().getString(R.string.call_event_connect_fail);
			break;
			
		case 3:
			contentText = x.app().getResources().getString(R.string.chat_call_type_no_answer);
			break;
			
		case 4:
			contentText = StringTool.get().getCallBusy(id);
			break;
			
		case 5:
			contentText = x.app().getResources().getString(R.string.chat_call_type_refused);
			break;
			
		case 6:
			contentText = StringTool.get().getCallReceive2(id);
			break;
		}
		for (int i = 0; i < dots + 1; i++) {
			contentText = contentText + ".";
		}
		final String text = contentText;
		_tickView.setText(text);
	}
	
	public void showButtonFrame() {
		// Acts as a one-time guard: once the fade has begun the accept button is no longer fully
		// transparent and later calls return at once.
		if (_acceptBtn.getAlpha() == 0) {
			// Centres each button in one half of the screen; with a 1080px screen and 160px
			// buttons, reject goes to x 190 and accept to x 730. A width read before layout is 0,
			// which shifts both.
			int halfW = DeviceHelper.SCREEN_WIDTH_PIXELS / 2;
	        int ox = (halfW - _acceptBtn.getWidth()) / 2;
	        int dx = ox + halfW;
	        _hangupBtn.setX(ox);
	        _acceptBtn.setX(dx);
	        _hangupLabel.setX(ox);
	        _hangupLabel.setVisibility(View.VISIBLE);
	        _acceptLabel.setVisibility(View.VISIBLE);
	        _acceptLabel.setX(dx);
	        _hangupBtn.setEnabled(true);
	        _acceptBtn.setEnabled(true);
	        
	        ObjectAnimator o1 = ObjectAnimator.ofFloat(_hangupBtn, "alpha", 0, 1).setDuration(300);
	        ObjectAnimator o2 = ObjectAnimator.ofFloat(_acceptBtn, "alpha", 0, 1).setDuration(300);
	        AnimatorSet set = new AnimatorSet();
	        set.play(o1).with(o2);
	        set.start();
		}
	}
	
	public void notifyCallAccepted() {
		// Disabled before the fade so the accept button cannot be tapped again while it
		// disappears.
		_acceptBtn.setEnabled(false);
		_acceptLabel.setVisibility(View.GONE);
		// Screen centre for the hangup button; 1080px wide with a 160px button gives 460, and the
		// label is moved to the same x.
		int center = (DeviceHelper.SCREEN_WIDTH_PIXELS - _acceptBtn.getWidth()) / 2;
        ObjectAnimator o1 = ObjectAnimator.ofFloat(_acceptBtn, "alpha", 1, 0).setDuration(300);
        ObjectAnimator t1 = ObjectAnimator.ofFloat(_hangupBtn, "x", _hangupBtn.getX(),
                center).setDuration(200);
        ObjectAnimator t2 = ObjectAnimator.ofFloat(_hangupLabel, "x", _hangupLabel.getX(),
                center).setDuration(200);
        AnimatorSet set = new AnimatorSet();
        // Accept fades out over 300ms first; only then do the hangup button and its label slide
        // together to the centre.
        set.play(o1);
        set.play(t1).with(t2).after(o1);
        set.start();
	}
}
