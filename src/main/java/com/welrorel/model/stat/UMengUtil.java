/*
 * Wraps MobclickAgent event calls in static methods that use the app context from MyFacade and log
 * any exception instead of throwing it.
 */
package com.welrorel.model.stat;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 此类是定义所有关于友盟数据上报的封装
 */

public class UMengUtil {


    /**
     * Sends event_register with a gender attribute. The MALE value maps to the first label, and
     * any other value maps to the second.
     */
    public static void statRegister() {
        try {
            int gender = PlayerProxy.get().getGender();
            Context context = MyFacade.getContext();
            Map<String, String> event = new HashMap<String, String>();
            event.put("gender", gender == Gender.MALE.getValue() ? "男" : "女");
            MobclickAgent.onEvent(context, "event_register", event);
        } catch (Exception e) {
            Logger.e(e,"");
        }
    }

    /**
     * 发布约见
     */
    public static void statPubEvent() {
        // Called by StatUtils.publishEvent.
        try {
            Context context = MyFacade.getContext();
            MobclickAgent.onEvent(context, "event_publish_event");
        } catch (Exception e) {
            Logger.e(e,"");
        }
    }

}
