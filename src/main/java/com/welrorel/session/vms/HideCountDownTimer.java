/*
 * Counts down on a background thread, checking every 200 ms whether the set time has passed since
 * the last start or restart, then hands the finish callback to ThreadHelper.run.
 */
package com.welrorel.session.vms;

import com.melnedor.ThreadHelper;

/**
 * 倒计时
 */
class HideCountDownTimer implements Runnable {

    private boolean running = false;
    private long countDownTime = 3000;
    private long beginMillis = 0;
    private OnTimer timer;

    public HideCountDownTimer(OnTimer timer) {
        this.timer = timer;
    }

    private boolean isRunning() {
        synchronized (this) {
            return running;
        }
    }
    private void setRunning(boolean running) {
        synchronized (this) {
            this.running = running;
        }
    }

    public void start(long cd) {
        countDownTime = cd;
        beginMillis = System.currentTimeMillis();
        // If a thread is already polling, only the duration and start time change, so calling
        // start again resets the countdown without adding a thread.
        if (!isRunning()) {
            setRunning(true);
            new Thread(this).start();
        }
    }

    public void restart() {
        // Moves the start point to now, so the running loop waits a full countDownTime again.
        beginMillis = System.currentTimeMillis();
    }

    public void cancel() {
        setRunning(false);
    }

    @Override
    public void run() {
        while (running) {
            ThreadHelper.sleep(200);
            long elapse = System.currentTimeMillis() - beginMillis;
            // With countDownTime 3000, the loop exits at the first 200 ms check after more than
            // 3000 ms have passed, so finishing can lag by up to about 200 ms.
            if (elapse > countDownTime) {
                break;
            }
        }
        // Reached after a timeout or after cancel() clears running; both ways fire onFinished.
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                if (timer != null) {
                    timer.onFinished();
                }
            }
        });
        setRunning(false);
    }

    public interface OnTimer {
        void onFinished();
    }
}
