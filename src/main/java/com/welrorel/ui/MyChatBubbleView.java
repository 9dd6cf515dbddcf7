/*
 * Wraps a single MyBubblePhotoView that fills this layout and passes on the same attributes, so
 * this view's XML sets the bubble's is_local_bubble side.
 */
package com.welrorel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyChatBubbleView extends RelativeLayout {
	public MyChatBubbleView(Context context, AttributeSet atts) {
		super(context, atts);
		MyBubblePhotoView bubble = new MyBubblePhotoView(context, atts);
		addView(bubble);
		android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		bubble.setLayoutParams(lp);
	}
}
