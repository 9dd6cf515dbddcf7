package com.welrorel.host;

import org.xutils.common.util.LogUtil;

/**
 * Description: CrashHandler
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Only one handler is installed; create() is idempotent but not synchronized, so call it from
	 * one thread.
	 */
	private static CrashHandler _instance;

	public static void create() {
		if (_instance == null) {
			_instance = new CrashHandler();
		}
	}

	/**
	 * Installing here replaces any previous default handler, which is then no longer called.
	 */
	public CrashHandler() {
		Thread.setDefaultUncaughtExceptionHandler(this);
	}


	/**
	 * 当程序中有未被捕获的异常，系统将会自动调用#uncaughtException方法
	 * thread为出现未捕获异常的线程，ex为未捕获的异常，有了这个ex，我们就可以得到异常信息。
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The exception is only logged; the crashed thread is not restarted and the process is not
		// killed here.
		LogUtil.e("CrashHandler:"+ ex.getMessage(), ex);
	}
}
