/*
 * Reports whether this app is in the foreground, in the background or stopped, whether the screen
 * is on and unlocked, and a readable Android release name for the running API level. checkState
 * picks a detection method by API level: below 21 it scans running tasks, from 21 on it inspects
 * the first running process, and from 23 on it first requires a task of this app whose top
 * activity belongs to this package. The methods share no state; each queries system services
 * through the given context.
 */
package com.melnedor;

import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.util.List;

import org.xutils.common.util.LogUtil;

public class AppUtils {

	public static State checkState(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> list = null;
		List<RunningAppProcessInfo> procList = null;
		LogUtil.v("\u68c0\u67e5App\u662f\u5426\u5728\u524d\u53f0...");
		boolean exist = false;
		// On API 23+ the app must own one of its tasks' top activities to be considered alive
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			List<AppTask> tasks = activityManager.getAppTasks();
			for (AppTask task : tasks) {
				RecentTaskInfo taskInfo = task.getTaskInfo();
				if (taskInfo.topActivity != null && taskInfo.topActivity.getPackageName().equals(context.getPackageName())) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				return State.STOP;
			}
		}
		if (android.os.Build.VERSION.SDK_INT < 21) {
		        // Asks for up to 50 tasks and treats the first entry as the frontmost one, so a
		        // match there means FOREGROUND and a match in any later entry means BACKGROUND.
		        list = activityManager.getRunningTasks(50);
		        if (list.isEmpty()) {
		            return State.STOP;
		        }
		        RunningTaskInfo info;
		        info = list.get(0);
		        // Uses contains rather than equals, so any base activity package whose name
		        // includes this package name also counts as a match.
		        if (info.baseActivity.getPackageName().contains(context.getPackageName())) {
		            return State.FOREGROUND;
		        }
		        for (int i = 1; i < list.size(); i++) {
		            info = list.get(i);
		            if (info.baseActivity.getClassName().contains(context.getPackageName())) {
		                return State.BACKGROUND;
		            }
		        }
		} else {
		        procList = activityManager.getRunningAppProcesses();
		        // Only the first entry of the process list is examined; if that entry is another
		        // process, control falls through to STOP.
		        if (!procList.isEmpty() && procList.get(0).processName.equals(context.getPackageName())) {
		            int appProcessImportance = procList.get(0).importance;
		            // Only exactly IMPORTANCE_FOREGROUND gives FOREGROUND; any other importance
		            // level gives BACKGROUND.
		            return appProcessImportance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND ?
		            		State.FOREGROUND : 
			                State.BACKGROUND;
		        }
		}
		return State.STOP;
	}
	
	public static boolean isScreenOn(Context context) {
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);  
		// True while the keyguard is showing, so a lit but locked screen makes this method return
		// false.
		boolean flag = mKeyguardManager.inKeyguardRestrictedInputMode(); 
		// isInteractive is used from API 20 on; lower levels fall back to isScreenOn.
		if (android.os.Build.VERSION.SDK_INT >= 20) {
			return powerManager.isInteractive() && !flag ? true : false;
		}
		return powerManager.isScreenOn() && !flag ? true : false;
	}
	
	public static String getSDK() {
		int VERSION = android.os.Build.VERSION.SDK_INT;
		String sdk = "";
		switch(VERSION) {
		case 3: sdk  = "Android 1.5";break;
		case 4: sdk  = "Android 1.6";break;
		case 5: sdk  = "Android 2.0";break;
		case 6: sdk  = "Android 2.0.1";break;
		case 7: sdk  = "Android 2.1";break;
		case 8: sdk  = "Android 2.2"; break;
		case 9: sdk  = "Android 2.3"; break;
		case 10: sdk ="Android 2.3.3"; break;
		case 11: sdk ="Android 3.0"; break;
		case 12: sdk ="Android 3.1"; break;
		case 13: sdk ="Android 3.2"; break;
		case 14: sdk ="Android 4.0"; break;
		case 15: sdk ="Android 4.0.3"; break;
		case 16: sdk ="Android 4.1"; break;
		case 17: sdk ="Android 4.2"; break;
		case 18: sdk ="Android 4.3"; break;
		case 19: sdk ="Android 4.4"; break;
		case 20: sdk ="Android 4.4W"; break;
		case 21: sdk ="Android 5.0"; break;
		case 22: sdk ="Android 5.1"; break;
		case 23: sdk ="Android 6.0"; break;
		// Levels above 23 collapse to "Android 6.0+" and levels below 3 to "Android 1.5-"; for
		// example, SDK_INT 26 yields "Android 6.0+".
		default: sdk =(VERSION > 23) ? "Android 6.0+" : "Android 1.5-"; break;
		}
		return sdk;
	}

	/**
	 * Result of checkState; STOP is also returned whenever no matching task or process of this app
	 * is found.
	 */
	public enum State {
		FOREGROUND,
		BACKGROUND,
		STOP
	}
}
