package com.welrorel.home.fragments;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Load-more footer of the event list: a SimpleFooterView showing the network-style progress
 * while the next page is fetched from the server.
 */
public class LoadMoreFooterView extends SimpleFooterView {

    public LoadMoreFooterView(Context context) {
        this(context, null);
    }

    public LoadMoreFooterView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // Set in the constructor, so footers built in code and from XML both start with
        // network-style progress.
        setNetworkProgress();
    }
}
