/*
 * Stand-in for the WeChat SDK's WXAPIFactory (not served by any registry): a plain API that counts WeChat as
 * installed, records each share request in SHARED and accepts pay requests without ever reporting a payment
 * (pay stays unpaid). No response comes back, as none of the app's code handles one.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class WXAPIFactory {
    /** The last share requests, newest last. */
    public static final List<Object> SHARED = Collections.synchronizedList(new LinkedList<>());

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                // Always true, unlike the SDK, which checks the device for WeChat.
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req instanceof SendMessageToWX.Req) {
                    SHARED.add(req);
                    while (SHARED.size() > 20) SHARED.remove(0);
                }
                return req != null;
            }
        };
    }
}
