/*
 * Builds a confirm/cancel dialog on BaseWinDialog from an inflated layout with a title, a message,
 * two buttons and a divider. Title and message start hidden and appear only once their setters are
 * called. The setters return the dialog so calls can be chained. Each show first runs build, which
 * applies the chosen DialogType to the buttons, and then adds the view to the window. A button
 * press reports to the OnClicked listener, if one is set, and then hides the dialog.
 */
package com.welrorel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Feature1Dialog extends BaseWinDialog {
    /**
     * Each constant fixes button order and color in build. Yb shows only a confirm button. YbNy
     * and YyNb put confirm on the left and cancel on the right. NbYy and NyYb put cancel on the
     * left and confirm on the right. Within each pair the constants differ in which button gets
     * colorFeature1 and which gets colorFeature2.
     */
    public enum DialogType {
        Yb,
        YbNy,
        YyNb,
        NbYy,
        NyYb,
    }

    private OnClicked _clicked;
    /**
     * Read only in build, so a change made by setType takes effect at the next show.
     */
    private DialogType _type = DialogType.Yb;

    private TextView _titleView;
    private TextView _messageView;
    private ImageView _splitLine;
    private Button _leftBtn;
    private Button _rightBtn;

    public Feature1Dialog(Context context) {
        super(context);

        // 取得自定义view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _contentView = inflater.inflate(R.layout.feature_style_dialog, null);
        _titleView = (TextView) _contentView.findViewById(R.id.feature_dialog_title);
        _messageView = (TextView) _contentView.findViewById(R.id.feature_dialog_message);
        _splitLine = (ImageView) _contentView.findViewById(R.id.feature_dialog_split);
        _leftBtn = (Button) _contentView.findViewById(R.id.feature_dialog_ok);
        _rightBtn = (Button) _contentView.findViewById(R.id.feature_dialog_cancel);

        // 不显示title和文字
        _titleView.setText("");
        _titleView.setVisibility(GONE);
        _messageView.setText("");
        _messageView.setVisibility(GONE);
    }

    /**
     * 確認回調
     */
    public Feature1Dialog setOnClicked(OnClicked l) {
        _clicked = l;
        return this;
    }

    /**
     * 设置标题
     */
    public Feature1Dialog setTitle(String title) {
        _titleView.setText(title);
        _titleView.setVisibility(VISIBLE);

        return this;
    }

    /**
     * 设置文字
     */
    public Feature1Dialog setMessage(String msg) {
        _messageView.setText(msg);
        _messageView.setVisibility(VISIBLE);

        return this;
    }

    public Feature1Dialog setType(DialogType type) {
        _type = type;

        return this;
    }

    /**
     * 显示到屏幕
     */
    @Override
    public void show() {
        // build dialog
        build();

        // build runs even when the dialog is already up; super.show then adds nothing, but the
        // buttons on screen are updated in place.
        super.show();
    }

    /**
     * The listener is called before hide, so it still sees the dialog on screen; hide runs whether
     * or not a listener is set.
     */
    private OnClickListener _okayClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_clicked != null) {
                _clicked.onOkay(Feature1Dialog.this);
            }

            Feature1Dialog.this.hide();
        }
    };

    /**
     * Same order as the okay listener: onCancel first, then hide.
     */
    private OnClickListener _cancelClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_clicked != null) {
                _clicked.onCancel(Feature1Dialog.this);
            }

            Feature1Dialog.this.hide();
        }
    };

    /**
     * 刷新
     */
    private void build() {
        // Each case sets only the views it names. Any property a case leaves alone keeps what an
        // earlier build gave it, such as the background Yb gives the left button or the listener
        // on a now-hidden button.
        switch (_type) {
            case Yb: {
                _leftBtn.setText(getContext().getString(R.string.common_ui_confirm));
                _leftBtn.setVisibility(View.VISIBLE);
                _leftBtn.setOnClickListener(_okayClick);
                _leftBtn.setTextColor(getResources().getColor(R.color.colorFeature1));
                // The one-button background is set only in this case.
                _leftBtn.setBackgroundResource(R.drawable.sheet_action_item_one);

                // Hiding the divider and the right button leaves the confirm button alone in the
                // row.
                _splitLine.setVisibility(View.GONE);

                _rightBtn.setVisibility(View.GONE);
            }
            break;

            case YbNy: {
                _leftBtn.setText(getContext().getString(R.string.common_ui_confirm));
                _leftBtn.setVisibility(View.VISIBLE);
                _leftBtn.setOnClickListener(_okayClick);
                _leftBtn.setTextColor(getResources().getColor(R.color.colorFeature1));

                _rightBtn.setText(getContext().getString(R.string.common_ui_cancel));
                _rightBtn.setVisibility(View.VISIBLE);
                _rightBtn.setOnClickListener(_cancelClick);
                _rightBtn.setTextColor(getResources().getColor(R.color.colorFeature2));

                _splitLine.setVisibility(View.VISIBLE);
            }
            break;

            case YyNb: {
                _leftBtn.setText(getContext().getString(R.string.common_ui_confirm));
                _leftBtn.setVisibility(View.VISIBLE);
                _leftBtn.setOnClickListener(_okayClick);
                _leftBtn.setTextColor(getResources().getColor(R.color.colorFeature2));

                _rightBtn.setText(getContext().getString(R.string.common_ui_cancel));
                _rightBtn.setVisibility(View.VISIBLE);
                _rightBtn.setOnClickListener(_cancelClick);
                _rightBtn.setTextColor(getResources().getColor(R.color.colorFeature1));

                _splitLine.setVisibility(View.VISIBLE);
            }
            break;

            case NbYy: {
                // Here the left button is cancel; it gets _cancelClick, so onCancel comes from the
                // left button and onOkay from the right.
                _leftBtn.setText(getContext().getString(R.string.common_ui_cancel));
                _leftBtn.setVisibility(View.VISIBLE);
                _leftBtn.setOnClickListener(_cancelClick);
                _leftBtn.setTextColor(getResources().getColor(R.color.colorFeature1));

                _rightBtn.setText(getContext().getString(R.string.common_ui_confirm));
                _rightBtn.setVisibility(View.VISIBLE);
                _rightBtn.setOnClickListener(_okayClick);
                _rightBtn.setTextColor(getResources().getColor(R.color.colorFeature2));

                _splitLine.setVisibility(View.VISIBLE);
            }

            break;

            case NyYb: {
                _leftBtn.setText(getContext().getString(R.string.common_ui_cancel));
                _leftBtn.setVisibility(View.VISIBLE);
                _leftBtn.setOnClickListener(_cancelClick);
                _leftBtn.setTextColor(getResources().getColor(R.color.colorFeature2));

                _rightBtn.setText(getContext().getString(R.string.common_ui_confirm));
                _rightBtn.setVisibility(View.VISIBLE);
                _rightBtn.setOnClickListener(_okayClick);
                _rightBtn.setTextColor(getResources().getColor(R.color.colorFeature1));

                _splitLine.setVisibility(View.VISIBLE);
            }
            break;
            default:
                break;
        }
    }

    /**
     * 点击回调
     */
    public interface OnClicked {
        /**
         * onOkay comes from whichever button shows the confirm text and onCancel from the cancel
         * one; both are called before the dialog hides.
         */
        void onOkay(Feature1Dialog dialog);

        void onCancel(Feature1Dialog dialog);
    }
}
