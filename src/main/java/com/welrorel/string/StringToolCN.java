/*
 * Chinese texts for StringToolBase's abstract methods. Each returns its resource string
 * unformatted, so no person is looked up and no pronoun is chosen. Only getEventEmptyDesc consults
 * other data, checking whether MyEventManager finds the given event id.
 */
package com.welrorel.string;

import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.R;

import org.xutils.x;

public class StringToolCN extends StringToolBase {

    @Override
    public String getCallBusy(String uid) {
        return x.app().getResources().getString(R.string.call_busy);
    }

    @Override
    public String getCallReceive1(String uid) {
        return x.app().getResources().getString(R.string.call_receive_1);
    }

    @Override
    public String getCallReceive2(String uid) {
        return x.app().getResources().getString(R.string.call_receive_2);
    }

    @Override
    public String getCallEventRemoteExit(String uid) {
        return x.app().getResources().getString(R.string.call_event_remote_exit);
    }

    @Override
    public String getCallEventBubbleFemale(String uid) {
        return x.app().getResources().getString(R.string.call_event_bubble_female);
    }

    @Override
    public String getCallTargetMuteMe(String uid) {
        return x.app().getResources().getString(R.string.call_target_mute_me);
    }

    @Override
    public String getMissRetryDesc1(String uid) {
        return x.app().getResources().getString(R.string.miss_send_retry_desc_1);
    }

    @Override
    public String getMissReceiveOut9(String uid) {
        return x.app().getResources().getString(R.string.miss_receive_out_9);
    }

    @Override
    public String getEventBubbleFavoriteTip(String name) {
        return x.app().getResources().getString(R.string.event_bubble_favorite_tip);
    }

    @Override
    public String getEventPublisherDetail(String type) {
        return x.app().getResources().getString(R.string.event_publisher_detail);
    }

    @Override
    public String getCallEventLikeMe(String callerID) {
        return x.app().getResources().getString(R.string.call_event_like_me);
    }

    @Override
    public String getCallEventWaitAction(String callerID) {
        return x.app().getResources().getString(R.string.call_event_wait_action);

    }

    public String getEventEmptyDesc(String eventId, String remoteId) {

        // A found entry yields event_my_empty_desc and null yields event_detail_empty_desc; no
        // person is looked up in either case.
        MyEventEntity myEventEntity = MyEventManager.get().findBySQL(eventId);
        return myEventEntity != null ? x.app().getResources().getString(R.string.event_my_empty_desc) :
                x.app().getResources().getString(R.string.event_detail_empty_desc);

    }

    @Override
    public String getCallSendEventTitle(String targetID) {
        return x.app().getResources().getString(R.string.call_sending_event_title);
    }

    public String getExpectingProfileRejectText(long gender) {
        // The same text is returned for every gender value.
        return x.app().getString(R.string.expecting_profile_reject);
    }
}
