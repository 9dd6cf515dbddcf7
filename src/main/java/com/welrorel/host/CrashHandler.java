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

	private final Thread.UncaughtExceptionHandler mPreviousHandler;

	/**
	 * Installing here replaces any previous default handler, which is kept and still called after logging.
	 */
	public CrashHandler() {
		mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}


	/**
	 * 当程序中有未被捕获的异常，系统将会自动调用#uncaughtException方法
	 * thread为出现未捕获异常的线程，ex为未捕获的异常，有了这个ex，我们就可以得到异常信息。
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The exception is logged and then passed to the previous handler; without one, the process
		// is killed here.
		LogUtil.e("CrashHandler:"+ ex.getMessage(), ex);
		if (mPreviousHandler != null) {
			mPreviousHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
