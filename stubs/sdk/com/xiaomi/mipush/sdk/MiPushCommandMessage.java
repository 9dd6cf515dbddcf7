/* Stand-in for the Xiaomi push SDK's MiPushCommandMessage (not served by any registry): a command result. */
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {
    List<String> commandArguments;
    long resultCode;

    public long getResultCode() {
        return resultCode;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }
}
