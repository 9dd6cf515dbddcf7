/*
 * Countdown whose background thread polls every 200 ms and fires OnTimer through ThreadHelper.run
 * once the time since the last start or restart exceeds the duration. start sets the duration and
 * begin time, and it spawns a worker only when none is running. restart pushes the begin time
 * forward. cancel stops the worker without firing. The worker field names the current thread, so a
 * superseded thread exits quietly.
 */
package com.welrorel.model.utils;

import com.melnedor.ThreadHelper;

public class ExCountDownTimer implements Runnable {

    private boolean running = false;

    private long       countDownTime;

    private OnTimer    timer;

    private long       beginMillis = 0;

    private boolean    cancel = false;

    private volatile Thread worker;

    private boolean isRunning() {
        boolean ret = false;
        synchronized (this) {
            ret = running;
        }
        return ret;
    }

    private void setRunning(boolean running) {
        synchronized (this) {
            this.running = running;
        }
    }

    /**
     * Until start supplies a duration, the countdown length is 3000 ms.
     */
    public ExCountDownTimer(OnTimer timer) {
        countDownTime = 3000;
        this.timer = timer;
    }

    public interface OnTimer {
        void onFinished();
    }

    public synchronized void start(long cd) {

        this.countDownTime = cd;
        beginMillis = System.currentTimeMillis();
        cancel = false;
        // If a worker is already running, only the duration and begin time change, and the same
        // thread keeps counting.
        if (!isRunning()) {
            setRunning(true);
            worker = new Thread(this);
            worker.start();
        }
    }

    public void restart(){
        beginMillis = System.currentTimeMillis();
    }

    public void cancel() {
        cancel = true;
        setRunning(false);
    }

    @Override
    public void run() {
        long elapse = 0;
        while (running && Thread.currentThread() == worker) {
            ThreadHelper.sleep(200);
            elapse = System.currentTimeMillis() - beginMillis;
            // Example: with cd=3000 the loop ends on the first poll after 3000 ms, so the callback
            // fires roughly 3000 to 3200 ms after the last start or restart.
            if (elapse > countDownTime) {
                break;
            }
        }

        synchronized (this) {
            // A thread replaced by a newer start after a cancel returns here without firing.
            if (Thread.currentThread() != worker) {
                return;
            }
            if (cancel) {
                cancel = false;
                return;
            }

            setRunning(false);
        }
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                if (timer != null) {
                    timer.onFinished();
                }
            }
        });
    }
}
