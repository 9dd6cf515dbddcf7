/*
 * Receives push payloads and tokens and only logs them: onPushMsg decodes the bytes as UTF-8 text
 * and onToken logs the token. Each catches any Throwable, so a bad payload is logged rather than
 * thrown.
 */
package com.welrorel.push;

import android.content.Context;
import android.util.Log;

import org.xutils.common.util.LogUtil;

public class HuaWeiReceiver {
    public HuaWeiReceiver() {}

    public void onPushMsg(Context context, byte[] bytes, String s) {
        try {
            String content = new String (bytes, "UTF-8");
            LogUtil.w("HuaWeiReceiver: " + content);
        }
        catch (Throwable e) {
            Log.e ("MPS:HuaWeiReceiver", "HuaWeiReceiver,onPushMsg error", e);
        }
    }

    public void onToken(Context context, String token) {
        try {
            LogUtil.w("HUA_WEI token:" + token);
        }
        catch (Throwable e) {
            LogUtil.e("HuaWeiReceiver,onToken error,e=",e);
        }
    }
}
