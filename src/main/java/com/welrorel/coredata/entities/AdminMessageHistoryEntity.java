/*
 * Maps one row of the xUtils table "admin_message_history" to plain fields, with one @Column per
 * field. The int id is the key column. Beyond the getter and setter pairs there is no logic; the
 * ORM reads and writes the fields by their column names.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "admin_message_history")
public class AdminMessageHistoryEntity {

    /**
     * Marked isId, so xUtils treats this column as the row key.
     */
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "UID")
    private String UID;
    @Column(name = "type")
    private int type;
    @Column(name = "message")
    private String message;

    /**
     * Held as a long, not a hex string, despite the column name.
     */
    @Column(name = "md5")
    private long md5;

    /**
     * Stored as plain ints; the shown code gives no meaning to their values.
     */
    @Column(name = "sendFlags")
    private int sendFlags;
    @Column(name = "recvFlags")
    private int recvFlags;

    /**
     * The Java name differs from the column "app_state"; database queries must use the column
     * name.
     */
    @Column(name = "app_state")
    private int appState;
    @Column(name = "own")
    private int own;
    @Column(name = "readFlags")
    private int readFlags;
    /**
     * The field playFlags is stored under the column "played", so queries must use "played".
     */
    @Column(name = "played")
    private int playFlags;
    @Column(name = "createTime")
    private long createTime;

    /**
     * The field displayReplyTips maps to the column "replyTips".
     */
    @Column(name = "replyTips")
    private boolean displayReplyTips;
    @Column(name = "displayTime")
    private boolean displayTime;

    /**
     * Raw bytes kept in the row itself, not as a path to a file.
     */
    @Column(name = "voice")
    private byte[] voice;

    @Column(name = "preview")
    private String preview;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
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

    public boolean isDisplayReplyTips() {
        return displayReplyTips;
    }

    public void setDisplayReplyTips(boolean displayReplyTips) {
        this.displayReplyTips = displayReplyTips;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }
}
