/*
 * Stand-in for the QQ SDK's Tencent entry point (not served by any registry): records each share (its Bundle) in
 * SHARED and reports success ({"ret":0}) to the listener on the main thread, as QQ does after a share.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    /** The last share requests, newest last. */
    public static final List<Object> SHARED = Collections.synchronizedList(new LinkedList<>());

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    private void share(Bundle params, final IUiListener listener) {
        SHARED.add(new Bundle(params));
        while (SHARED.size() > 20) SHARED.remove(0);
        if (listener == null) return;
        // Success is reported without any share taking place; the SDK reports only after QQ
        // returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onComplete(new JSONObject().put("ret", 0));
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                }
            }
        });
    }
}
