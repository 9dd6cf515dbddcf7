/*
 * Fills the meet-success dialog with the roses paid and earned, and records the meet through
 * StatUtils. Callers set targetID, eventID and, for events without a MyEventEntity, getRose before
 * calling init; release clears the name and target afterwards.
 */
package com.welrorel.rose.presenter;

import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.HumanFanRelationshipEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.model.accessor.FanAccessor;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.rose.views.RoseMeetSuccessDialog;

/**
 * <p>
 * 赴约_成功
 */
public class RoseMeetSuccessPresenter {
    protected String eventID;
    protected String targetID;
    private String name;

    /**
     * Earning passed in by the caller; init uses it only when no MyEventEntity exists for eventID.
     */
    private long getRose;

    private RoseMeetSuccessDialog viewer;

    public void setTargetID(String targetID){
        this.targetID = targetID;
    }

    public void setEventID(String eventID){
        this.eventID = eventID;
    }

    public void setGetRose(long getRose){ this.getRose = getRose; }

    /**
     * 初始化
     * @param viewer 可视化
     */
    public void init(RoseMeetSuccessDialog viewer) throws NullPointerException{
        this.viewer = viewer;
        // 目标用户不存在时抛出异常
        HumanEntity human = PeopleAccessor.get().find(targetID);
        if (human == null){
            // A missing person is thrown to the caller rather than logged, so nothing is shown or
            // recorded.
            throw new NullPointerException();
        }
        name = human.getNickname();
        // 事件
        GhostEventEntity event = GhostEventManager.get().findEntity(eventID);
        MyEventEntity myEvent = MyEventManager.get().findBySQL(eventID);
        long payRose;
        long getRose;
        // With a MyEventEntity, the earning is the fan relationship's roses, or 0 if there is
        // none. Otherwise the cost comes from the ghost event and the earning from the setter, so
        // a missing ghost event throws here too.
        if (myEvent != null){
            payRose = myEvent.getRose();
            // 查询初始rose
            HumanFanRelationshipEntity fan = FanAccessor.get().findOne(eventID, targetID);
            if (null != fan) {
                getRose = fan.getRoses();
            }else{
                getRose = 0;
            }
        }else {
            payRose = event.getFollowRose();
            getRose = this.getRose;
        }
        viewer.onUpdatePayRose(payRose);
        viewer.onUpdateGetRose(getRose);

        StatUtils.meet(eventID, targetID, getRose, payRose, human.getGender());
    }

    public String getName() {
        return name;
    }

    public void release(){
        name = null;
        targetID = null;
    }
}
