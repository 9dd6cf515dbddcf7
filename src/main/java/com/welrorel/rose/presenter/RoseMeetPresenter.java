/*
 * Drives the dialog in which the user answers a meet request after a match. Callers set transfer,
 * eventID, targetID and meetID, then call init. init loads the target person and the event, works
 * out the roses the user pays and may earn, and tells the dialog whether the balance covers the
 * payment. accept and reject send the answer through transfer; accept first checks the balance and
 * opens the buy flow when it falls short. A recharge-success notification repeats the balance
 * check so the dialog can switch state.
 */
package com.welrorel.rose.presenter;

import com.orhanobut.logger.Logger;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.HumanFanRelationshipEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.FanAccessor;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.rose.finders.ITransfer;
import com.welrorel.rose.views.RoseMeetDialog;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

/**
 * <p>
 * 匹配成功后的赴约请求
 */
public class RoseMeetPresenter extends Mediator {
    public static final String NAME = "RoseMeetPresenter";
    private String name;
    private String title;
    private String photoPath;
    protected String eventID;
    protected String targetID;
    protected long meetID;
    private RoseMeetDialog viewer;
    protected ITransfer transfer;
    private HumanEntity humanEntity;

    /**
     * Roses the user must pay to accept; zero or less means nothing is required. Only init sets
     * it.
     */
    private long payRose;

    public RoseMeetPresenter() {
        super(NAME, null);
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()){
            case "UiRoseRechargeSuccessX":
                if (checkRoseEnough(PlayerProxy.get().getCoinsNumber())){
                    viewer.onRoseEnough();
                }else {
                    viewer.onRoseNotEnough();
                }
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "UiRoseRechargeSuccessX"
        };
    }

    /** set method */

    public void setTransfer(ITransfer transfer) {
        this.transfer = transfer;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public void setTargetID(String targetID) {
        this.targetID = targetID;
    }

    public void setMeetID(long meetID) {
        this.meetID = meetID;
    }

    /** get method */

    public String getName() {
        return name;
    }

    public String getEventTitle(){return title;}

    public String getPhotoPath(){return photoPath;}

    /** business method */

    /**
     * 拒绝
     */
    public void reject(){
        // Sends a refusal; unlike accept, it does not dismiss the viewer.
        transfer.respondMeet(eventID, targetID, meetID, false);
    }

    /**
     * 接受
     */
    public void accept(){
        if (checkRoseEnough(PlayerProxy.get().getCoinsNumber())){
            transfer.respondMeet(eventID, targetID, meetID, true);
            viewer.dismiss();
        }else {
            viewer.onShowBuyRose();
        }
    }

    /**
     * <p>
     * 初始化
     * @param viewer 展示
     */
    public void init(RoseMeetDialog viewer){
        try {
            this.viewer = viewer;
            // The whole method sits in one try block, so a missing person or event is logged and
            // the dialog keeps whatever was drawn before the failure. viewer is assigned first, so
            // later notifications can still reach it.
            humanEntity = PeopleAccessor.get().find(targetID);
            GhostEventEntity event = GhostEventManager.get().findEntity(eventID);
            MyEventEntity myEvent = MyEventManager.get().findBySQL(eventID);
            photoPath = humanEntity.getPhotoThumbnail();
            name = humanEntity.getNickname();
            // Without a ghost event, the title keeps its earlier value.
            title = event != null ? event.getTitle() : title;
            long getRose = 0;
            // When a MyEventEntity exists, the cost comes from it, and the earning comes from the
            // fan relationship for this event and target, or 0 if there is none. Otherwise both
            // come from the ghost event, which must then exist.
            if (myEvent != null){
                payRose = myEvent.getRose();
                HumanFanRelationshipEntity fan = FanAccessor.get().findOne(eventID, targetID);
                if (fan != null){
                    getRose = fan.getRoses();
                }
            }else {
                payRose = event.getFollowRose();
                getRose = event.getRoses();
            }

            // 预付的定额
            if (payRose > 0){
                viewer.onUpdatePayRose(payRose);
            }else {
                viewer.hidePayRose();
            }
            // 预赚的定额
            if (getRose > 0){
                viewer.onUpdateGetRose(getRose);
            }else {
                viewer.hideGetRose();
            }
            // 余额
            long roseNumber = PlayerProxy.get().getCoinsNumber();
            if (checkRoseEnough(roseNumber)){
                viewer.onRoseEnough();
            }else {
                viewer.onRoseNotEnough();
            }
        }catch (Exception e){
            Logger.e("error," + e);
        }
    }

    /**
     * <p>
     * 检查可用玫瑰数量是否大于待付的阈值
     * @param current 用户身上的币
     * @return 币是否足
     */
    public boolean checkRoseEnough(long current){
        // Example: a payRose of 0 passes for any balance; a payRose of 50 passes with a balance of
        // 50 or more and fails with 30.
        return payRose <= 0 || current >= payRose;
    }



    public HumanEntity getHumanEntity() {
        return humanEntity;
    }

    public long getPayRose() {
        return payRose;
    }
}
