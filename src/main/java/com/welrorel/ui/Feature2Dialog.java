/*
 * Shows a dialog on BaseWinDialog with a round photo, a title, a message line and a close button.
 * Title and message start hidden until their setters run. By default, pressing close reports
 * onClose to the listener, if one is set, and then hides the dialog. setCloseListener can replace
 * that handling.
 */
package com.welrorel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnedor.DeviceHelper;

import de.hdodenhof.circleimageview.CircleImageView;

public class Feature2Dialog extends BaseWinDialog {
    public interface OnClicked {
        void onClose(Feature2Dialog dialog);
    }

    private OnClicked _clicked;

    private TextView _titleView;
    private TextView _messageView;
    private ImageView _closeButton;
    private CircleImageView _photoView;

    public Feature2Dialog(Context context) {
        super(context);

        DeviceHelper.create(context);

        // 取得自定义view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _contentView = inflater.inflate(R.layout.dialog2, null);
        _titleView = (TextView) _contentView.findViewById(R.id.dialog2_title);
        _messageView = (TextView) _contentView.findViewById(R.id.dialog2_date);
        _closeButton = (ImageView) _contentView.findViewById(R.id.dialog2_close);
        _photoView = (CircleImageView) _contentView.findViewById(R.id.dialog2_photo);
        // _closeClick is a field initializer, which Java runs before the constructor body, so it
        // is already non-null here.
        _closeButton.setOnClickListener(_closeClick);

        // 不显示标题和内容
        _titleView.setText("");
        _titleView.setVisibility(GONE);
        _messageView.setText("");
        _messageView.setVisibility(GONE);
    }

    /**
     * Returns the dialog for chaining; the listener is only reached through the default close
     * handling.
     */
    public Feature2Dialog setOnClicked(OnClicked l) {
        _clicked = l;
        return this;
    }

    public Feature2Dialog setTitle(String title) {
        _titleView.setText(title);
        _titleView.setVisibility(VISIBLE);

        return this;
    }

    public Feature2Dialog setMessage(String content) {
        _messageView.setText(content);
        _messageView.setVisibility(VISIBLE);

        return this;
    }

    public void setPhoto(String photo) {
        // decodeFile takes a file path and returns null when the file is missing or cannot be
        // decoded, in which case the photo view is cleared.
        Bitmap bitmap = BitmapFactory.decodeFile(photo);
        _photoView.setImageBitmap(bitmap);
    }

    /**
     * The close button uses _closeClick by default; a listener set here is used instead of
     * _closeClick.
     */
    public void setCloseListener(OnClickListener l) {
        _closeButton.setOnClickListener(l);
    }

    /**
     * Sends onClose and then hides; attached to the close button in the constructor.
     */
    private OnClickListener _closeClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_clicked != null) {
                _clicked.onClose(Feature2Dialog.this);
            }

            Feature2Dialog.this.hide();
        }
    };
}
