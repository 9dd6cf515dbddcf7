/*
 * Text helpers shared by the language-specific string tools. Each helper fetches a template from
 * the app's resources and fills it with a pronoun resource chosen from a gender value. That value
 * is either given directly or read from the person that PeopleAccessor finds by id. Subclasses
 * supply the remaining abstract texts for their language, and StringTool.get decides which
 * subclass is used.
 */
package com.welrorel.string;

import android.support.annotation.StringRes;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.host.R;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.thrift.Gender;

import java.util.Locale;

import org.xutils.x;

public abstract class StringToolBase {

    /**
     * 获取xml资源文件
     *
     * @param id 资源文件id
     * @return 资源文件字符串
     */
    public String getString(@StringRes int id) {
        // Reads through MyFacade's context, whereas the other helpers here go through x.app().
        return MyFacade.getContext().getString(id);
    }


    //获取他的性别字段  字符串他/她
    public String getHisOrHer(long gender) {
        // Only MALE selects common_his; FEMALE, UNSET or any other value selects common_her.
        return gender == Gender.MALE.getValue() ? x.app().getString(R.string.common_his) : x.app().getString(R.string.common_her);
    }

    //获取他的性别字段  字符串他/她
    public String getHimOrHer(long gender) {
        // Same rule as getHisOrHer: only MALE gives common_him, and any other value gives
        // common_her.
        return gender == Gender.MALE.getValue() ? x.app().getString(R.string.common_him) : x.app().getString(R.string.common_her);
    }

    public abstract String getCallBusy(String uid);

    public abstract String getCallReceive1(String uid);

    public abstract String getCallReceive2(String uid);

    public abstract String getCallEventRemoteExit(String uid);

    public abstract String getCallEventBubbleFemale(String uid);

    public abstract String getCallTargetMuteMe(String uid);

    /**
     * 获取呼叫发送的一级提示
     */
    public String getCallSend1(String uid) {
        HumanEntity human = PeopleAccessor.get().find(uid);
        // The default runs opposite to getHisOrHer: common_her is used only when the person is
        // found and FEMALE, while an unknown id or any other gender gives common_him.
        String her = human != null && human.getGender() == Gender.FEMALE.getValue() ?
                x.app().getString(R.string.common_her) :
                x.app().getString(R.string.common_him);
        String template = x.app().getResources().getString(R.string.call_sending_1);
        // String.format ignores surplus arguments but throws if the template asks for more than
        // the one pronoun supplied.
        return String.format(Locale.getDefault(), template, her);
    }

    public abstract String getMissRetryDesc1(String uid);

    public String getMissRetryDesc2(String uid) {
        HumanEntity human = PeopleAccessor.get().find(uid);
        // Same pronoun rule as getCallSend1, so a person who is not found reads as common_him.
        String her = human != null && human.getGender() == Gender.FEMALE.getValue() ?
                x.app().getString(R.string.common_her) :
                x.app().getString(R.string.common_him);
        String template = x.app().getResources().getString(R.string.miss_send_retry_desc_2);
        return String.format(Locale.getDefault(), template, her);
    }

    public abstract String getMissReceiveOut9(String uid);

    public String getEventBlock(long sexual) {

        // UNSET inserts the literal text her/his instead of a resource string, so it is not
        // localised. FEMALE gives common_her and every other value gives common_his.
        if (sexual == Gender.UNSET.getValue()) {
            return String.format(Locale.getDefault(), x.app().getString(R.string.event_block), "her/his");
        } else {
            String template = x.app().getString(R.string.event_block);
            String gender = sexual == Gender.FEMALE.getValue() ?
                    x.app().getResources().getString(R.string.common_her) :
                    x.app().getResources().getString(R.string.common_his);
            return String.format(Locale.getDefault(), template, gender);
        }
    }

    public String getCancelEventBlock(long sexual) {
        String template = x.app().getString(R.string.event_block_cancel);
        // There is no UNSET branch here, so UNSET falls through to common_his, unlike
        // getEventBlock.
        String gender = sexual == Gender.FEMALE.getValue() ?
                x.app().getResources().getString(R.string.common_her) :
                x.app().getResources().getString(R.string.common_his);
        return String.format(Locale.getDefault(), template, gender);
    }

    public String getEventHideMeFrom(long sexual) {
        String template = x.app().getString(R.string.people_detail_more_hide_from);
        // FEMALE gives common_her; anything else, UNSET included, gives common_him.
        String gender = sexual == Gender.FEMALE.getValue() ?
                x.app().getResources().getString(R.string.common_her) :
                x.app().getResources().getString(R.string.common_him);
        return String.format(Locale.getDefault(), template, gender);
    }

    public String getCancelEventHideMeFrom(long sexual){
        String template = x.app().getString(R.string.people_detail_more_hide_from_cancel);
        // Same choice as getEventHideMeFrom, applied to the cancel template.
        String gender = sexual == Gender.FEMALE.getValue() ?
                x.app().getResources().getString(R.string.common_her) :
                x.app().getResources().getString(R.string.common_him);
        return String.format(Locale.getDefault(), template, gender);
    }

    public abstract String getEventBubbleFavoriteTip(String name);

    public abstract String getEventPublisherDetail(String type);

    public abstract String getCallEventLikeMe(String callerID);

    public abstract String getCallEventWaitAction(String callerID);

    public abstract String getEventEmptyDesc(String eventId, String remoteId);

    public abstract String getCallSendEventTitle(String targetID);

    public abstract String getExpectingProfileRejectText(long gender);
}
