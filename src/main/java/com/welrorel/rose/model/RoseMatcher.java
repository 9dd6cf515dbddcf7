/*
 * Runs a radar-style match on a java.util.Timer. startMatch schedules this task every second, and
 * each run syncs rose data, broadcasts the event ID, waits three seconds, then asks the finder for
 * nearby users matching targetID. Results leave through EventBus: a RadarFoundEvent for each scan
 * that returns users, and one RadarNotFoundEvent when the count runs out while found is still
 * false. setTargetID should be called before startMatch, and release cancels the timer from
 * outside.
 */
package com.welrorel.rose.model;

import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.home.HomeVM;
import com.welrorel.rose.events.RadarFoundEvent;
import com.welrorel.rose.events.RadarNotFoundEvent;
import com.welrorel.rose.finders.ITransfer;
import com.melnedor.ThreadHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.util.LogUtil;

/**
 * <p>
 * 匹配器。定时广播并对周边用户进行扫描。
 * 如果目标用户未出现，继续计数。超过计数上限后仍然未找到目标，则报未找到。
 */
public class RoseMatcher extends TimerTask{
    public Timer timer = new Timer();
    /**
     * Scan counter. run compares it before incrementing, so values 0 to 10 give eleven scans, and
     * the twelfth run cancels the timer.
     */
    private int elapse = 0;
    private String targetID = "";
    private boolean found = false;
    private String eventID;
    private ITransfer finder;

    public RoseMatcher(String eventID, ITransfer finder){
        super();
        this.eventID = eventID;
        this.finder = finder;
    }

    public void startMatch(){
        found = false;
        // A TimerTask can be scheduled only once, so startMatch works once per instance and must
        // come before release, which nulls the timer.
        timer.schedule(this, 0, 1000);
    }

    public void setTargetID(String targetID){
        this.targetID = targetID;
    }

    public void release(){
        try {
            timer.cancel();
            timer = null;
        }catch (Exception e){
            LogUtil.e("error:" + e);
        }
    }

    public void request(HumanEntity target){
        try {
            finder.requestMeet(target);
        }catch (Exception e){
            LogUtil.e("error:" + e);
        }
    }

    @Override
    public void run() {
        try {
            HomeVM.get().syncRose();
            if (elapse++ > 10){
                // 扫描中止
                timer.cancel();
                if (!found){
                    // 当扫描到目标用户，则必然已经发出事件
                    EventBus.getDefault().post(new RadarNotFoundEvent());
                }
                LogUtil.i("匹配结束");

            }else {
                // 扫描继续
                finder.broadcast(eventID);
                ThreadHelper.sleep(3000);
                List<HumanEntity> humans = finder.findNearbyUser(targetID);
                if (!humans.isEmpty()){
                    // 找到用户
                    found = true;
                    EventBus.getDefault().post(new RadarFoundEvent(humans));
                }
            }
        }catch (Exception e){
            LogUtil.e("error:" + e);
        }
    }
}
