/*
 * Stand-in for the Weibo SDK's WeiboShareSDK (not served by any registry): a plain API that counts Weibo as
 * installed and records each share request in SHARED. No response comes back, as none of the app's code handles one.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class WeiboShareSDK {
    /** The last share requests, newest last. */
    public static final List<Object> SHARED = Collections.synchronizedList(new LinkedList<>());

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                // Always true, unlike the SDK, which checks for the Weibo app.
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                SHARED.add(request);
                while (SHARED.size() > 20) SHARED.remove(0);
                return request != null;
            }
        };
    }
}
