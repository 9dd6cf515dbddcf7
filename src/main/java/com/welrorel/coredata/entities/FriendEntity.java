package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Maps the xUtils table "friend". Each row pairs a uid with a my_uid and carries timestamps, a
 * draft, intimacy, type and read state. The class is plain fields behind getter and setter pairs,
 * keyed by an int id.
 */
@Table(name = "friend")
public class FriendEntity {

    @Column(name="id", isId=true)
    private int id;
    @Column(name="uid")
    private String uid;
    /**
     * Stored under the column "my_uid"; the shown code does not combine it with uid.
     */
    @Column(name="my_uid")
    private String myUID;
    @Column(name="becomeFriendTime")
    private long becomeFriendTime;
    @Column(name = "createTime")
    private long createTime;
    /**
     * Starts as "", so a row saved without setDraft stores an empty string rather than null.
     * setDraft(null) would still store null.
     */
    @Column(name = "draft")
    private String draft = "";
    @Column(name="latestMessageTime")
    private long latestMessageTime;
    @Column(name = "intimacy")
    private int intimacy;
    /**
     * Stored as a long even though it holds a gender value.
     */
    @Column(name = "gender")
    private long gender;
    @Column(name = "type")
    private int type;
    /**
     * The explicit 0 equals Java's default for int; it changes nothing at save time.
     */
    @Column(name = "readFlags")
    private int readFlags = 0;
    /**
     * Boolean column. The accessors are isNewFriend() and setNewFriend(), following the JavaBean
     * rule for a field starting with "is".
     */
    @Column(name = "isNewFriend")
    private boolean isNewFriend;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMyUID() {
        return myUID;
    }

    public void setMyUID(String myUID) {
        this.myUID = myUID;
    }

    public long getBecomeFriendTime() {
        return becomeFriendTime;
    }

    public void setBecomeFriendTime(long becomeFriendTime) {
        this.becomeFriendTime = becomeFriendTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getIntimacy() {
        return intimacy;
    }

    public void setIntimacy(int intimacy) {
        this.intimacy = intimacy;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public long getLatestMessageTime() {
        return latestMessageTime;
    }

    public void setLatestMessageTime(long latestMessageTime) {
        this.latestMessageTime = latestMessageTime;
    }

    public long getGender() {
        return gender;
    }

    public void setGender(long gender) {
        this.gender = gender;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getReadFlags() {
        return readFlags;
    }

    public void setReadFlags(int readFlags) {
        this.readFlags = readFlags;
    }

    public boolean isNewFriend() {
        return isNewFriend;
    }

    public void setNewFriend(boolean newFriend) {
        isNewFriend = newFriend;
    }
}
