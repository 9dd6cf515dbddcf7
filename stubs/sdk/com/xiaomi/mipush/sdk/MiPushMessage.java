/* Stand-in for the Xiaomi push SDK's MiPushMessage (not served by any registry): a pushed message. */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    public String content;

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + "}";
    }
}
