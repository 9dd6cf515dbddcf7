/*
 * Static helpers that turn a duration in seconds into display text, and that post delayed checks
 * of the app's foreground state before sending the video pause or resume notifications.
 */
package com.welrorel.event.controller;

import android.content.Context;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.melnedor.AppUtils;

import java.util.Locale;

import org.xutils.x;

public class CommonHelper {

    /**
     * Under 60 it returns bare seconds; under an hour it fills the minute format with minutes and
     * seconds; otherwise it fills the hour format with hours and minutes, dropping seconds and
     * taking hours modulo 24, so 3725 gives 1 and 2.
     */
    static public String getStringFromDuration(Context context, int duration) {
        String str;
        if (duration < 60) {
            str = String.valueOf(duration);
        } else if (duration < 3600) {
            long min = (duration /60) % 60;
            long sec = duration%60;
            str = String.format(context.getString(R.string.common_time_min_format), min, sec);
        } else {
            long min = (duration /60) % 60;
            long hour = (duration/60/60) % 24;
            str = String.format(context.getString(R.string.common_time_hour_format), hour, min);
        }

        return str;
    }

    /**
     * Hours are not wrapped here, so 3725 gives 01:02:05 and 90000 gives 25:00:00.
     */
    static public String timeByDuration(int duration){
        String str;
        if (duration < 3600) {
            long min = (duration /60) % 60;
            long sec = duration%60;
            str = String.format(Locale.getDefault(), "%02d:%02d", min, sec);
        } else {
            long sec = duration%60;
            long min = (duration /60) % 60;
            long hour = (duration/60/60);
            str = String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, min, sec);
        }

        return str;
    }

    public static void paused(){
        // 延迟检查, 仅当应用不在前台时发送暂停通知
        x.task().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The state is read 1500 ms after the call, so an app that is back in the
                // foreground by then sends nothing.
                AppUtils.State appState = AppUtils.checkState(x.app());
                if (!appState.equals(AppUtils.State.FOREGROUND)) {
                    MyFacade.get().sendUINotification("UiVideoPause");
                }
            }
        }, 1500);
    }

    public static void resumed(){
        x.task().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.State appState = AppUtils.checkState(x.app());
                if (appState.equals(AppUtils.State.FOREGROUND)) {
                    MyFacade.get().sendUINotification("UiVideoResume");
                }
            }
        }, 1500);
    }

}
