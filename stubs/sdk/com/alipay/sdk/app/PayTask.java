/*
 * Stand-in for the Alipay SDK's PayTask (not served by any registry): billing stays unpaid, so every payment
 * comes back as cancelled by the user (resultStatus 6001), in Alipay's result-string format.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * Ignores orderInfo and always reports a cancelled payment, unlike the Alipay SDK, which runs
     * the payment.
     */
    public synchronized String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
