/*
 * Stand-in for the Xiaomi push SDK's MiPushClient (not served by any registry): there is no Xiaomi push service
 * here, so registration is kept (app id) and no register result arrives; the app's own push connection carries
 * its messages.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private static String appId;

    public static void registerPush(Context context, String id, String appKey) {
        appId = id;
    }
}
