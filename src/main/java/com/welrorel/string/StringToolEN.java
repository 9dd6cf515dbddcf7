/*
 * English texts for StringToolBase's abstract methods. Most of them look up the person by id
 * through PeopleAccessor and choose the female pronoun resource only when the person is found and
 * FEMALE. A missing person or any other gender gets the other resource of the pair. The pronoun
 * comes from the she/he, her/him or her/his pairs, depending on the method, and fills the matching
 * _en template through String.format with the default locale. getEventPublisherDetail and
 * getExpectingProfileRejectText use their argument directly instead of looking anyone up.
 */
package com.welrorel.string;

import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.R;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.thrift.Gender;

import java.util.Locale;

import org.xutils.x;

public class StringToolEN extends StringToolBase {

    @Override
    public String getCallBusy(String uid) {
        HumanEntity human = PeopleAccessor.get().find(uid);
        String gender = human != null && human.getGender() == Gender.FEMALE.getValue() ?
                x.app().getString(R.string.common_she) :
                x.app().getString(R.string.common_he);
        String template = x.app().getResources().getString(R.string.call_busy_en);
        return String.format(Locale.getDefault(), template, gender);
    }

    @Override
    public String getCallReceive1(String uid) {
        HumanEntity human = PeopleAccessor.get().find(uid);
        String template = x.app().getResources().getString(R.string.call_receive_1_en);
        // Uses the up_case variants of the she/he resources, which no other method here uses
        // except getCallReceive2.
        String gender = human != null && human.getGender() == Gender.FEMALE.getValue() ? x.app().getResources().getString(R.string.common_she_up_case) :
                x.app().getResources().getString(R.string.common_he_up_case);
        return String.format(Locale.getDefault(), template, gender);
    }

    @Override
    public String getCallReceive2(String uid) {
        HumanEntity human = PeopleAccessor.get().find(uid);
        String template = x.app().getResources().getString(R.string.call_receive_2_en);
        // Same capitalised pair as getCallReceive1.
        String gender = human != null && human.getGender() == Gender.FEMALE.getValue() ? x.app().getResources().getString(R.string.common_she_up_case) :
                x.app().getResources().getString(R.string.common_he_up_case);
        return String.format(Locale.getDefault(), template, gender);
    }

    public String getCallEventRemoteExit(String uid) {
        HumanEntity human = PeopleAccessor.get().find(uid);
        String template = x.app().getResources().getString(R.string.call_event_remote_exit_en);
        String gender = human != null && human.getGender() == Gender.FEMALE.getValue() ? x.app().getResources().getString(R.string.common_she) : x.app().getResources().getString(R.string.common_he);
        return String.format(Locale.getDefault(), template, gender);
    }

    @Override
    public String getCallEventBubbleFemale(String uid) {
        HumanEntity human = PeopleAccessor.get().find(uid);
        String template = x.app().getResources().getString(R.string.call_event_bubble_female_en);
        String gender = human != null && human.getGender() == Gender.FEMALE.getValue() ? x.app().getResources().getString(R.string.common_she) : x.app().getResources().getString(R.string.common_he);
        // The pronoun is passed twice so the template can use it in two places; a template with a
        // single placeholder ignores the second argument.
        return String.format(Locale.getDefault(), template, gender, gender);
    }

    @Override
    public String getCallTargetMuteMe(String uid) {
        HumanEntity human = PeopleAccessor.get().find(uid);
        String template = x.app().getResources().getString(R.string.call_target_mute_me_en);
        String gender = human != null && human.getGender() == Gender.FEMALE.getValue() ? x.app().getResources().getString(R.string.common_she) : x.app().getResources().getString(R.string.common_he);
        return String.format(Locale.getDefault(), template, gender);
    }

    @Override
    public String getMissRetryDesc1(String uid) {
        HumanEntity human = PeopleAccessor.get().find(uid);
        String her = human != null && human.getGender() == Gender.FEMALE.getValue() ?
                x.app().getString(R.string.common_she) :
                x.app().getString(R.string.common_he);
        String template = x.app().getResources().getString(R.string.miss_send_retry_desc_1_en);
        return String.format(Locale.getDefault(), template, her);
    }

    @Override
    public String getMissReceiveOut9(String uid) {
        HumanEntity human = PeopleAccessor.get().find(uid);
        String template = x.app().getResources().getString(R.string.miss_receive_out_9_en);
        String gender = human != null && human.getGender() == Gender.FEMALE.getValue() ?
                x.app().getResources().getString(R.string.common_she) :
                x.app().getResources().getString(R.string.common_he);
        return String.format(Locale.getDefault(), template, gender);

    }

    @Override
    public String getEventBubbleFavoriteTip(String uid) {
        // The argument is used as a person id for PeopleAccessor, even though the base declaration
        // calls it name.
        HumanEntity human = PeopleAccessor.get().find(uid);
        String template = x.app().getResources().getString(R.string.event_bubble_favorite_tip_en);
        String gender = human != null && human.getGender() == Gender.FEMALE.getValue() ? x.app().getResources().getString(R.string.common_her) : x.app().getResources().getString(R.string.common_him);
        // Both forms come from one lookup: the first argument is common_her or common_him, and the
        // second is common_her or common_his. A FEMALE person therefore gets common_her for both.
        String gender1 = human != null && human.getGender() == Gender.FEMALE.getValue() ? x.app().getResources().getString(R.string.common_her) : x.app().getResources().getString(R.string.common_his);
        return String.format(Locale.getDefault(), template, gender, gender1);
    }

    @Override
    public String getEventPublisherDetail(String type) {
        String template = x.app().getString(R.string.event_publisher_detail_en);
        // No lookup is done: type is inserted exactly as given.
        return String.format(Locale.getDefault(), template, type);
    }

    @Override
    public String getCallEventLikeMe(String callerID) {
        HumanEntity human = PeopleAccessor.get().find(callerID);
        String gender = human != null && human.getGender() == Gender.FEMALE.getValue() ?
                x.app().getString(R.string.common_she) :
                x.app().getString(R.string.common_he);
        String template = x.app().getString(R.string.call_event_like_me_en);
        return String.format(Locale.getDefault(), template, gender);
    }

    @Override
    public String getCallEventWaitAction(String callerID) {
        HumanEntity human = PeopleAccessor.get().find(callerID);

        // Possessive pair: common_her for a found FEMALE person, otherwise common_his.
        String gender = human != null && human.getGender() == Gender.FEMALE.getValue() ?
                x.app().getString(R.string.common_her) :
                x.app().getString(R.string.common_his);
        String template = x.app().getString(R.string.call_event_wait_action_en);
        return String.format(Locale.getDefault(), template, gender);
    }

    public String getEventEmptyDesc(String eventId, String remoteId) {
        MyEventEntity myEventEntity = MyEventManager.get().findBySQL(eventId);
        // When MyEventManager finds the event, the shared event_my_empty_desc is returned
        // unformatted; otherwise the person behind remoteId is looked up.
        if (myEventEntity != null) {
            return x.app().getResources().getString(R.string.event_my_empty_desc);
        } else {
            HumanEntity human = PeopleAccessor.get().find(remoteId);
            String way = human != null && human.getGender() == Gender.FEMALE.getValue() ?
                    x.app().getString(R.string.common_she) :
                    x.app().getString(R.string.common_he);
            String gender = human != null && human.getGender() == Gender.FEMALE.getValue() ?
                    x.app().getString(R.string.common_her) :
                    x.app().getString(R.string.common_his);
            String string = x.app().getString(R.string.event_detail_empty_desc_en);
            // Arguments go in order: common_she or common_he first, then common_her or common_his.
            return String.format(Locale.getDefault(), string, way, gender);
        }

    }

    @Override
    public String getCallSendEventTitle(String targetID) {
        HumanEntity human = PeopleAccessor.get().find(targetID);
        // Object pair: common_her for a found FEMALE person, otherwise common_him.
        String gender = human != null && human.getGender() == Gender.FEMALE.getValue() ?
                x.app().getString(R.string.common_her) :
                x.app().getString(R.string.common_him);
        String string = x.app().getString(R.string.call_sending_event_title_en);
        return String.format(Locale.getDefault(), string, gender);
    }

    @Override
    public String getExpectingProfileRejectText(long gender) {
        // Relies on getHimOrHer, so the default is reversed here: only MALE gives common_him,
        // while UNSET or any other value gives common_her. This format call passes no Locale, so
        // it uses the default format locale.
        return String.format(x.app().getString(R.string.expecting_profile_reject_en), getHimOrHer(gender));
    }
}
