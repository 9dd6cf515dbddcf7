/*
 * Dialog shown while and after an event is published. It starts as a full-width, centered window
 * with a spinning progress image, and published() reveals the final panel and stops the spin.
 * Views are injected by xUtils from the inflated layout. Tap handlers toggle a share panel or pass
 * the activity and event to ShareUtil, one handler per share channel. Tapping the progress image
 * dismisses the dialog and broadcasts a facade notification.
 */
package com.welrorel.event.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.host.R;
import com.welrorel.host.ShareUtil;
import com.melnedor.DeviceHelper;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 约会已经发布成功所显示的对话框
 */
public class EventPublishedDialog extends Dialog {

    private GhostEventEntity _eventEntity;
    private Activity _activity;

    public EventPublishedDialog(Activity activity, GhostEventEntity dateEntity) {
        super(activity, R.style.My_Dialog_Action);
        this._eventEntity = dateEntity;
        this._activity = activity;

        Window dialogWindow = getWindow();
        LayoutInflater inflater = dialogWindow.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.activity_date_published, null);
        // Injection must run before the constructor touches _finalLayout or _progress below, since
        // those fields are filled only by this call.
        x.view().inject(this, dialogView);
        this.setContentView(dialogView);

        DeviceHelper.create(activity);

	    /* 调整宽度 */
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Only the width is overridden, set to the full screen width in pixels held by
        // DeviceHelper; the height keeps the window's own value.
        lp.width = DeviceHelper.SCREEN_WIDTH_PIXELS;
        dialogWindow.setAttributes(lp);

	    /* 居中显示 */
        dialogWindow.setGravity(Gravity.CENTER);

        // Stays hidden until published() reveals it.
        _finalLayout.setVisibility(View.GONE);

        // One full turn every two seconds at constant speed, repeating until published() or
        // dismissal (onStop) cancels it.
        _progressAnimator = ObjectAnimator.ofFloat(_progress, "rotation", 0f, 360f);
        _progressAnimator.setDuration(2 * 1000);
        _progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        _progressAnimator.setInterpolator(new LinearInterpolator());
        _progressAnimator.start();
    }

    /**
     * Bound to the progress image's ID, so that image also serves as the close control; the dialog
     * is dismissed before the notification is sent.
     */
    @Event(R.id.date_published_progress)
    private void onTapClose(View v) {
        dismiss();
        MyFacade.get().sendNotification("UiPublishEventFinal");
    }

    @Event(R.id.date_published_share)
    private void onTapShare(View v) {
        if (_shareLayout.getVisibility() == View.VISIBLE) {
            _shareLayout.setVisibility(View.GONE);
        } else {
            _shareLayout.setVisibility(View.VISIBLE);
        }
    }

    @Event(R.id.date_published_share_qq_friend)
    private void onTapShareToQQFriend(View v) {
        // Every share handler builds a new ShareUtil and hands it the hosting activity and the
        // event given to the constructor; the dialog keeps no share state of its own.
        new ShareUtil().shareToQQFriend(_activity, _eventEntity);
    }

    @Event(R.id.date_published_share_qq_friend_zone)
    private void onTapShareToQQZone(View v) {
        new ShareUtil().shareToQzone(_activity, _eventEntity);
    }

    @Event(R.id.date_published_share_weixin_friend)
    private void onTapShareToWeixinFriend(View v) {
        new ShareUtil().shareToWeChatFriend(_activity, _eventEntity);
    }

    @Event(R.id.date_published_share_weixin_zone)
    private void onTapShareToWeixinZone(View v) {
        new ShareUtil().shareToWeChatZone(_activity, _eventEntity);
    }

    @Event(R.id.date_published_share_weibo)
    private void onTapShareToWeiBo(View v) {
        new ShareUtil().shareToWeibo(_activity, _eventEntity);
    }

    @Event(R.id.date_published_share_message)
    private void onTapShareToMessage(View v) {
        new ShareUtil().shareToSMS(_activity, _eventEntity);
    }

    @Event(R.id.date_published_share_email)
    private void onTapShareToEmail(View v) {
        new ShareUtil().shareToEmail(_activity, _eventEntity);
    }

    @Event(R.id.date_published_share_copy)
    private void onTapShareToCopy(View v) {
        new ShareUtil().shareToClipboard(_activity, _eventEntity);
    }

    public void published() {
        _finalLayout.setVisibility(View.VISIBLE);
        // Cancel leaves the image at whatever angle it had reached rather than snapping to 360
        // degrees.
        _progressAnimator.cancel();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also cancelled here so that a dialog dismissed before published() does not keep the
        // infinite animation running.
        _progressAnimator.cancel();
    }

    @ViewInject(R.id.date_published_progress)
    private ImageView _progress;

    @ViewInject(R.id.date_published_final)
    private LinearLayout _finalLayout;

    @ViewInject(R.id.date_published_share_layout)
    private LinearLayout _shareLayout;

    /**
     * Created and started in the constructor, so published() and onStop never see it null.
     */
    private ObjectAnimator _progressAnimator;
}
