/*
 * A RelativeLayout footer that shows load-more state for the cube-views LoadMoreContainer. It
 * inflates my_footer_layout and keeps a "no more" text view plus one current progress view, and it
 * toggles these as the container reports loading, waiting or finished. Either setter can swap the
 * progress reference to a black or network variant, and later callbacks then show and hide the
 * swapped-in view.
 */
package com.welrorel.home.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrorel.host.R;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;

public class SimpleFooterView extends RelativeLayout implements LoadMoreUIHandler {

    private TextView noMore;
    /**
     * This points at whichever progress variant is current; it starts as my_footer_progress.
     */
    private View progress;

    public SimpleFooterView(Context context) {
        this(context, null);
    }

    public SimpleFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors chain to this one, so the views are inflated exactly once per
     * instance.
     */
    public SimpleFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews();
    }

    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.my_footer_layout, this);
        noMore = (TextView) findViewById(R.id.my_footer_no_more_tv);
        progress = findViewById(R.id.my_footer_progress);
    }

    public void setNoMoreText(String str) {
        noMore.setText(str);
    }

    /**
     * Hides the current progress view before switching the reference, so only one variant is ever
     * visible; calling it again keeps the black one.
     */
    public void setBlackProgress() {
        progress.setVisibility(GONE);
        progress = findViewById(R.id.my_footer_progress_black);
        progress.setVisibility(VISIBLE);
    }

    public void setNetworkProgress() {
        progress.setVisibility(GONE);
        progress = findViewById(R.id.my_footer_progress_network);
        progress.setVisibility(VISIBLE);
    }

    @Override
    public void onLoading(LoadMoreContainer container) {
        setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadFinish(LoadMoreContainer container, boolean empty, boolean hasMore) {
        // Progress is always hidden once loading ends. With more data the whole footer is hidden;
        // with none, the "no more" text shows and the footer stays visible.
        progress.setVisibility(GONE);

        if (hasMore) {
            setVisibility(View.GONE);
            noMore.setVisibility(View.GONE);
        } else {
            noMore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWaitToLoadMore(LoadMoreContainer container) {
        // This is the same as onLoading: the footer and its current progress view both become
        // visible.
        setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
    }
}
