/*
 * Keeps the app's statistics state in one PureMVC proxy that is looked up or registered through
 * MyFacade. Chat send counts, the launch time and the last post-chat time go through a
 * NameValueDBHelper over the facade database. Phone-code counters, request timestamps, call
 * durations and connect status are plain fields that last only as long as this instance.
 * StatEntity rows are created, read and deleted directly through the facade's database.
 */
package com.welrorel.statistics;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.NameValueDBHelper;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.ex.DbException;

public class StatAccessor extends Proxy {
    public static final String NAME = "StatAccessor";

    /**
     * Set only in onRegister, so an instance made with new and never registered leaves it null,
     * and every name-value method below would throw NullPointerException.
     */
    private NameValueDBHelper nameValueDB;

    /**
     * Keys into the name-value store; the SEND_* keys are public so callers can pass them to
     * incrementSendCount, getSendCount and reset.
     */
    private static final String LAUNCH_TIME = "stat_launch_time";

    //chat
    public static final String SEND_YO = "stat_send_yo";
    public static final String SEND_TEXT = "stat_send_text";
    public static final String SEND_EMO = "stat_send_emo";
    public static final String SEND_ALBUM = "stat_send_album";
    public static final String SEND_AUDIO = "stat_send_audio";
    public static final String SEND_VIDEO = "stat_send_video";
    public static final String SEND_CAMERA = "stat_send_camera";
    public static final String SEND_VOICE = "stat_send_voice";
    private static final String POST_CHAT_TIME = "stat_post_chat_time";

    //video rose
    public int sendRoseInVideo;
    /**
     * Public with no accessors, like sendRoseInVideo above; callers change these counts directly,
     * and nothing in this class resets them.
     */
    public int receiveRoseInVideo;

    //phone code requests
    private int requestCodeCount;
    private int requestVoiceCodeCount;
    private int inputRightCount;
    private int inputWrongCount;
    private long beginRequestTime;
    private long successTime;
    /**
     * Both start at 1, not 0, and keep the last value set; no reset method touches them.
     */
    private int publishEventWhere = 1;
    private int followEventWhere = 1;
    private int callDuration;
    private int connectDuration;
    private int connectStatus;

    public StatAccessor(){
        super(NAME, null);
    }

    /**
     * Reuses the registered proxy or creates and registers one; PureMVC's registerProxy calls
     * onRegister, so nameValueDB is built before this returns.
     */
    public static StatAccessor get(){
        StatAccessor statAccessor;
        if (MyFacade.get().hasProxy(NAME)) {
            statAccessor = (StatAccessor) MyFacade.get().retrieveProxy(NAME);
        } else {
            statAccessor = new StatAccessor();
            MyFacade.get().registerProxy(statAccessor);
        }
        return statAccessor;
    }

    @Override
    public void onRegister() {
        nameValueDB = new NameValueDBHelper(MyFacade.getDB());
    }

    @Override
    public void onRemove() {

    }

    /**
     * Saves a new StatEntity only when no row has this random_id, so a repeated rid keeps its
     * first content. Database errors are printed and swallowed, so the caller cannot tell whether
     * a row was written.
     */
    public void createIfNotExist(String rid, String content){
        try {
            StatEntity another = MyFacade.getDB().selector(StatEntity.class).where("random_id", "==", rid).findFirst();
            if (another == null){
                another = new StatEntity();
                another.setRandomID(rid);
                another.setContent(content);
                MyFacade.getDB().saveBindingId(another);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row with no ordering applied, or null when the table is empty or the query
     * throws.
     */
    public StatEntity getStatContent(){
        StatEntity another = null;
        try {
            another = MyFacade.getDB().selector(StatEntity.class).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return another;
    }

    /**
     * Errors are printed and swallowed, so the caller cannot tell whether the row was removed.
     */
    public void delete(StatEntity statEntity) {
        try {
            MyFacade.getDB().delete(statEntity);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public long getLaunchTime() {
        return nameValueDB.getLong(LAUNCH_TIME);
    }

    public void setLaunchTime(long launchTime) {
        nameValueDB.config(LAUNCH_TIME, launchTime);
    }

    public int getPublishEventWhere() {
        return publishEventWhere;
    }

    public void setPublishEventWhere(int publishEventWhere) {
        this.publishEventWhere = publishEventWhere;
    }

    public int getFollowEventWhere() {
        return followEventWhere;
    }

    public void setFollowEventWhere(int followEventWhere) {
        this.followEventWhere = followEventWhere;
    }

    /**
     * Reads the stored count and writes back count + 1, for example 3 becomes 4; only SEND_* keys
     * are cleared by resetChatRecord.
     */
    public void incrementSendCount(String SEND_WHAT) {
        int count = nameValueDB.getInt(SEND_WHAT);
        nameValueDB.config(SEND_WHAT, count + 1);
    }

    public int getSendCount(String SEND_WHAT) {
        return nameValueDB.getInt(SEND_WHAT);
    }

    public void reset(String SEND_WHAT) {
        nameValueDB.config(SEND_WHAT, 0);
    }

    public long getPostChatTime() {
        return nameValueDB.getLong(POST_CHAT_TIME);
    }

    public void setPostChatTime(long postChatTime) {
        nameValueDB.config(POST_CHAT_TIME, postChatTime);
    }

    /**
     * Zeroes all eight send counters; launch time and post-chat time stay as they are.
     */
    public void resetChatRecord(){
        reset(SEND_YO);
        reset(SEND_TEXT);
        reset(SEND_EMO);
        reset(SEND_ALBUM);
        reset(SEND_AUDIO);
        reset(SEND_VIDEO);
        reset(SEND_CAMERA);
        reset(SEND_VOICE);
    }

    public int getRequestCodeCount() {
        return requestCodeCount;
    }

    public void incRequestCodeCount(){
        requestCodeCount++;
    }

    public void setRequestCodeCount(int requestCodeCount) {
        this.requestCodeCount = requestCodeCount;
    }

    public int getRequestVoiceCodeCount() {
        return requestVoiceCodeCount;
    }

    public void setRequestVoiceCodeCount(int requestVoiceCodeCount) {
        this.requestVoiceCodeCount = requestVoiceCodeCount;
    }

    public void incRequestVoiceCodeCount(){
        requestVoiceCodeCount++;
    }

    public int getInputRightCount() {
        return inputRightCount;
    }

    public void setInputRightCount(int inputRightCount) {
        this.inputRightCount = inputRightCount;
    }

    public void incInputRightCount(){
        inputRightCount++;
    }

    public int getInputWrongCount() {
        return inputWrongCount;
    }

    public void setInputWrongCount(int inputWrongCount) {
        this.inputWrongCount = inputWrongCount;
    }

    public void incInputWrongCount(){
        inputWrongCount++;
    }

    public long getBeginRequestTime() {
        return beginRequestTime;
    }

    /**
     * Zeroing the begin time lets the next saveFirstRequestCodeTime start a new measurement.
     */
    public void resetRequestTime(){
        beginRequestTime = 0L;
        successTime = 0L;
    }

    /**
     * Keeps only the first call after a reset: calls at 1000 ms and then 5000 ms leave
     * beginRequestTime at 1000.
     */
    public void saveFirstRequestCodeTime(){
        if (beginRequestTime == 0L) {
            beginRequestTime = System.currentTimeMillis();
        }
    }

    public long getSuccessTime() {
        return successTime;
    }

    /**
     * Overwrites on every call, so it holds the latest success time.
     */
    public void savePhoneCodeSuccessTime(){
        successTime = System.currentTimeMillis();
    }

    public int getCallDuration() {
        return callDuration;
    }

    /**
     * The compound assignment casts the long sum back to int, so a total past Integer.MAX_VALUE
     * wraps negative.
     */
    public void increaseCallDuration(long callDuration) {
        this.callDuration += callDuration;
    }

    public void setCallDuration(int callDuration) {
        this.callDuration = callDuration;
    }

    public int getConnectDuration() {
        return connectDuration;
    }

    public void increaseConnectDuration(int connectDuration) {
        this.connectDuration += connectDuration;
    }

    public void setConnectDuration(int connectDuration) {
        this.connectDuration = connectDuration;
    }

    public int getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus = connectStatus;
    }
}
