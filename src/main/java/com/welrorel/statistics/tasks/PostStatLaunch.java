/*
 * Reports an app launch at most once per interval. run compares the current time with the stored
 * launch time. Only when the gap exceeds interval does it store the new time and call the base
 * run.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatAccessor;
import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostStatLaunch extends StatBaseTask {
    private long interval;

    public PostStatLaunch(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor, long interval) {
        super(StatType.Launch, playID, gender, birthday, secret, pro, flavor);
        this.interval = interval;
    }

    @Override
    public String getKey() {
        // Returns the simple class name "PostStatLaunch", so every instance has the same key.
        return this.getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public boolean once() {
        return false;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
    }

    @Override
    public void run() {
        long beginTime = StatAccessor.get().getLaunchTime();
        long elapse = System.currentTimeMillis() - beginTime;
        // With interval 30000, a last launch at 1000 and now at 20000, elapse is 19000, so nothing
        // is reported.
        if (elapse > interval) {    //超过间隔才记下启动时间戳并上报
            // The time is stored before super.run(), so the window restarts even if the base run
            // throws.
            StatAccessor.get().setLaunchTime(System.currentTimeMillis());

            super.run();
        }
    }
}
