/*
 * A list footer driven by the cube load-more container through its UI callbacks. It inflates a
 * layout holding a message text view and a progress view, shows the spinner while a page is
 * loading or waiting to load, and after a load either hides itself or shows the message.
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

public class MyFooterView extends RelativeLayout implements LoadMoreUIHandler {

    private TextView noMore;
    private View progress;

    public MyFooterView(Context context) {
        this(context, null);
    }

    public MyFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews();
    }

    private void setupViews() {
        // Inflating with this view as root attaches the layout's children here, so the
        // findViewById lookups must follow it.
        LayoutInflater.from(getContext()).inflate(R.layout.my_footer_layout, this);
        noMore = (TextView) findViewById(R.id.my_footer_no_more_tv);
        progress = findViewById(R.id.my_footer_progress);
    }

    /**
     * Sets the message shown once the container reports no more pages.
     */
    public void setNoMoreText(String word) {
        noMore.setText(word);
    }

    @Override
    public void onLoading(LoadMoreContainer container) {
        setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadFinish(LoadMoreContainer container, boolean empty, boolean hasMore) {
        progress.setVisibility(View.GONE);
        // With more pages the whole footer hides; otherwise it stays visible with only the
        // message.
        if (hasMore) {
            setVisibility(View.GONE);
            noMore.setVisibility(View.GONE);
        } else {
            noMore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWaitToLoadMore(LoadMoreContainer container) {
        // The waiting state looks the same as loading, with the footer and spinner both shown.
        setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
    }
}
