/*
 * Maps one row of the message_history table for the xUtils database layer. Each annotated field is
 * read from and written to the column named in its @Column. The getters and setters only copy
 * values in and out, with no checks. Whatever the flag and type integers mean is left to the code
 * that fills and reads the entity.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "message_history")
public class MessageHistoryEntity {
    /**
     * isId marks id as the table's key, which xUtils uses to find the row when an instance is
     * updated or deleted.
     */
    @Column(name = "id", isId = true)
    private int id;
    /**
     * The column is msgid in lower case while the field is msgId; renaming either one would point
     * the entity at a different column than existing rows use.
     */
    @Column(name = "msgid")
    private long msgId;
    /**
     * UID keeps its upper-case spelling in the field, the column and the accessors getUID and
     * setUID.
     */
    @Column(name = "UID")
    private String UID;
    @Column(name = "friendUID")
    private String friendUID;
    @Column(name = "message")
    private String message;
    @Column(name = "createTime")
    private long createTime;

    @Column(name = "displayTime")
    private boolean displayTime;
    @Column(name = "type")
    private int type;
    @Column(name = "md5")
    private long md5;
    @Column(name = "sendFlags")
    private int sendFlags;
    @Column(name = "recvFlags")
    private int recvFlags;
    /**
     * The field is appState but the column is app_state, so raw queries on the table must use
     * app_state.
     */
    @Column(name = "app_state")
    private int appState;
    @Column(name = "own")
    private int own;
    @Column(name = "readFlags")
    private int readFlags;
    /**
     * setVoice keeps the caller's array reference and getVoice hands back that same array, so
     * changing the returned bytes changes the entity's content before it is saved.
     */
    @Column(name = "voice")
    private byte[] voice;
    /**
     * The field is playFlags but the column is named played, so queries written against the table
     * must use played.
     */
    @Column(name = "played")
    private int playFlags;
    @Column(name = "rtcType")
    private int rtcType;
    @Column(name = "specialType")
    private int specialType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getFriendUID() {
        return friendUID;
    }

    public void setFriendUID(String friendUID) {
        this.friendUID = friendUID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(boolean displayTime) {
        this.displayTime = displayTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getMd5() {
        return md5;
    }

    public void setMd5(long md5) {
        this.md5 = md5;
    }

    public int getSendFlags() {
        return sendFlags;
    }

    public void setSendFlags(int sendFlags) {
        this.sendFlags = sendFlags;
    }

    public int getRecvFlags() {
        return recvFlags;
    }

    public void setRecvFlags(int recvFlags) {
        this.recvFlags = recvFlags;
    }

    public int getAppState() {
        return appState;
    }

    public void setAppState(int appState) {
        this.appState = appState;
    }

    public int getOwn() {
        return own;
    }

    public void setOwn(int own) {
        this.own = own;
    }

    public int getReadFlags() {
        return readFlags;
    }

    public void setReadFlags(int readFlags) {
        this.readFlags = readFlags;
    }

    public byte[] getVoice() {
        return voice;
    }

    public void setVoice(byte[] voice) {
        this.voice = voice;
    }

    public int getPlayFlags() {
        return playFlags;
    }

    public void setPlayFlags(int playFlags) {
        this.playFlags = playFlags;
    }

    public int getRtcType() {
        return rtcType;
    }

    public void setRtcType(int rtcType) {
        this.rtcType = rtcType;
    }

    public int getSpecialType() {
        return specialType;
    }

    public void setSpecialType(int specialType) {
        this.specialType = specialType;
    }
}
