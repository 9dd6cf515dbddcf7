/*
 * Reports whether this app is in front, behind or not running, and whether the screen is usable.
 * checkState picks its test by API level. On M and later it first requires one of the app's own
 * tasks to have a top activity from this package, and returns STOP if none does. Below Lollipop it
 * then inspects running tasks; otherwise it inspects the first running-process entry and its
 * importance. isScreenOn combines the power manager's screen state with the keyguard lock. Both
 * methods are static and query system services on every call.
 */
package com.melnedor;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.util.List;
import java.util.Locale;

import org.xutils.common.util.LogUtil;

public class AppHelper {

    /**
     * Result of checkState; STOP is also the fallback when no rule matches.
     */
    public enum State {
        FOREGROUND,
        BACKGROUND,
        STOP
    }

    public static State checkState(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        LogUtil.v("检查App是否在前台...");
        // getAppTasks lists only this app's tasks, so a task whose top activity is from this
        // package is required here. Passing this check does not return FOREGROUND: since M is
        // above Lollipop, control goes on to the process check in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<ActivityManager.AppTask> appTasks = am.getAppTasks();
            boolean isForeground = false;
            for (ActivityManager.AppTask task : appTasks) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                // Tasks with no top activity are skipped instead of being dereferenced.
                if (info.topActivity == null) {
                    continue;
                }
                LogUtil.v(info.topActivity.toString() + " " + info.numActivities);
                if (info.topActivity.getPackageName().equals(context.getPackageName())) {
                    isForeground = true;
                    break;
                }
            }

            if (!isForeground) {
                return State.STOP;
            }
        }

        /* 适用于Android5以下 */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Pre-Lollipop path, capped at 50 tasks; the platform lists the most recently active
            // task first.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(50);
            if (tasks.isEmpty()) {
                return State.STOP;
            }

            ActivityManager.RunningTaskInfo task = tasks.get(0);
            // Index 0 is the front task, so if its base activity belongs to this package the app
            // counts as FOREGROUND.
            if (task.baseActivity.getPackageName().contains(context.getPackageName())) {
                return State.FOREGROUND;
            }

            // Starts at 1 because index 0 was already tested; a later task whose base activity
            // class name contains the package name means the app is stacked but not in front.
            for (int i = 1; i < tasks.size(); ++i) {
                task = tasks.get(i);
                LogUtil.v(String.format(Locale.getDefault(),
                        "%s, %d, %d",
                        task.baseActivity.getClassName(),
                        task.numRunning,
                        task.numActivities));

                if (task.baseActivity.getClassName().contains(context.getPackageName())) {
                    // 在栈中但是运行在后台
                    return State.BACKGROUND;
                }
            }
        }
        else {
            // Lollipop and later, including M devices that passed the task check above.
            List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
            if (tasks.isEmpty()) {
                return State.STOP;
            }

            for (ActivityManager.RunningAppProcessInfo task : tasks) {
                LogUtil.v(task.processName + "  " + task.importance);
            }

            // Only the first entry is examined. If it is this app's process, IMPORTANCE_FOREGROUND
            // gives FOREGROUND and any other importance gives BACKGROUND; if it is another
            // process, control falls through to STOP.
            ActivityManager.RunningAppProcessInfo task = tasks.get(0);
            if (task.processName.equals(context.getPackageName())) {
                return task.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        ? State.FOREGROUND : State.BACKGROUND;
            }
        }

        return State.STOP;
    }


    /**
     * True only when the screen is on and the keyguard is not restricting input, so a lit but
     * locked screen gives false.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLocked = mKeyguardManager.inKeyguardRestrictedInputMode();
        boolean isOn = false;
        // isInteractive is used from API 20 onward and the older isScreenOn below it; both feed
        // the same lock check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (pm.isInteractive() && !isLocked) {
                isOn =  true;
            }
        } else {
            if (pm.isScreenOn() && !isLocked) {
                isOn = true;
            }
        }
        return isOn;
    }
}
