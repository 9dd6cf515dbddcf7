/* Stand-in for the Baidu map SDK's SDKInitializer (not served by any registry): nothing to set up. */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    /**
     * Does nothing in this stub; the Baidu SDK sets itself up here before any map use.
     */
    public static void initialize(Context appContext) {
    }
}
