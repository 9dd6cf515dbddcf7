/*
 * Text-only pull-to-refresh header that inflates a layout with one title TextView and, as the
 * PtrFrameLayout reports pull events through the PtrUIHandler callbacks, swaps that title among
 * the pull, release and refreshing strings. The title is looked up once in init, and all three
 * constructors lead into the three-argument one that calls it.
 */
package com.welrorel.home.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrorel.chat.ChatActivity;
import com.welrorel.host.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class AfsSimpleStyleHeader extends RelativeLayout implements PtrUIHandler {

    private TextView _HeadTitle;

    public AfsSimpleStyleHeader(Context context) {
        this(context, null);
    }

    public AfsSimpleStyleHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AfsSimpleStyleHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true the inflated children are added to this header, and the returned
        // ViewGroup is this header itself, so the title is found among them.
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.chat_style_header, this, true);

        this._HeadTitle = (TextView) header.findViewById(R.id.cht_header_title);
    }

    @Override
    public void onUIReset(PtrFrameLayout ptrFrameLayout) {
        _HeadTitle.setText(R.string.chat_list_pull_to_refresh);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout ptrFrameLayout) {
        _HeadTitle.setText(R.string.chat_list_pull_to_refresh);
        // Preparing a refresh also sets the static ChatActivity.emotionPause flag; nothing in this
        // class clears it.
        ChatActivity.emotionPause = true;
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout ptrFrameLayout) {
        _HeadTitle.setText(R.string.chat_list_refreshing);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout ptrFrameLayout) {
        _HeadTitle.setText(R.string.chat_list_refreshing);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        final int mOffsetToRefresh = frame.getOffsetToRefresh();
        final int currentPos = ptrIndicator.getCurrentPosY();
        final int lastPos = ptrIndicator.getLastPosY();
        // Acts only when the drag crosses the refresh offset. With offset 100, last 105 and
        // current 95, the finger moved back above the line, so the prompt returns to
        // pull-to-refresh; with last 95 and current 105 it becomes release-to-refresh. Both need a
        // finger down and the PREPARE status, so movement during the automatic close leaves the
        // text alone.
        if (currentPos < mOffsetToRefresh && lastPos >= mOffsetToRefresh) {
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                _HeadTitle.setText(R.string.chat_list_pull_to_refresh);
            }
        } else if (currentPos > mOffsetToRefresh && lastPos <= mOffsetToRefresh) {
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                _HeadTitle.setText(R.string.chat_list_release_to_refresh);
            }
        }
    }
}
