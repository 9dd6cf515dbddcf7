package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Maps the xUtils table "people" with profile, photo and cover, chat and relationship columns.
 * Some fields are public and others private. The public ones can be read or written directly as
 * well as through their accessors. Most image and text columns start as "". The only logic beyond
 * plain accessors is isFan(), which tests the int fan column for 1.
 */
@Table(name = "people")
public class HumanEntity {

    @Column(name="id", isId=true)
    private int id;
    /**
     * Public, so direct field writes bypass setUid yet still reach the column on save.
     */
    @Column(name="uid")
    public String uid;
    @Column(name="my_uid")
    public String myUID;
    @Column(name="nickname")
    public String nickname;
    /**
     * Starts as "", so a new row stores an empty bio unless it is explicitly set to null.
     */
    @Column(name="bio")
    private String bio = "";
    /**
     * Kept as a single int; the shown code applies no date format to it.
     */
    @Column(name="birthday")
    private int birthday;
    /**
     * Each image column from avatar down to coverSource defaults to "", not null, on a fresh
     * object.
     */
    @Column(name="avatar")
    public String avatar = "";
    @Column(name="photoThumbnail")
    public String photoThumbnail = "";
    @Column(name="photoSource")
    public String photoSource = "";
    @Column(name="cover")
    public String cover = "";
    @Column(name="coverThumbnail")
    public String coverThumbnail = "";
    @Column(name="coverSource")
    public String coverSource = "";
    /**
     * Stored as a long, the same as FriendEntity.gender.
     */
    @Column(name="gender")
    public long gender;
    @Column(name="becomeFriendTime")
    private long becomeFriendTime;
    @Column(name = "createTime")
    public long createTime;
    @Column(name = "draft")
    private String draft = "";
    @Column(name="latestMessageTime")
    private long latestMessageTime;
    @Column(name = "intimacy")
    private int intimacy;
    /**
     * Public string column; the shown code attaches no format to it.
     */
    @Column(name="dateID")
    public String dateID;
    @Column(name = "type")
    private int type;
    @Column(name = "readFlags")
    private int readFlags = 0;
    @Column(name = "everLikes")
    public int everLikes;
    /**
     * Defaults to 0, so a fresh object reads as not a fan in isFan().
     */
    @Column(name = "fan")
    private int fan = 0;
    @Column(name = "isNewFriend")
    private boolean isNewFriend;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setMyUID(String myUID) {
        this.myUID = myUID;
    }

    public String getMyUID() {
        return myUID;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getBio() {
        return bio;
    }

    public void setBirthday(int birthday) {
        this.birthday = birthday;
    }

    public int getBirthday() {
        return birthday;
    }

    public void setBecomeFriendTime(long becomeFriendTime) {
        this.becomeFriendTime = becomeFriendTime;
    }

    public long getBecomeFriendTime() {
        return becomeFriendTime;
    }

    public void setIntimacy(int intimacy) {
        this.intimacy = intimacy;
    }

    public int getIntimacy() {
        return intimacy;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getDraft() {
        return draft;
    }

    public void setLatestMessageTime(long latestMessageTime) {
        this.latestMessageTime = latestMessageTime;
    }

    public long getLatestMessageTime() {
        return latestMessageTime;
    }

    public void setDateID(String dateID) {
        this.dateID = dateID;
    }

    public String getDateID() {
        return dateID;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setPhotoThumbnail(String photoThumbnail) {
        this.photoThumbnail = photoThumbnail;
    }

    public String getPhotoThumbnail() {
        return photoThumbnail;
    }

    public void setPhotoSource(String photoSource) {
        this.photoSource = photoSource;
    }

    public String getPhotoSource() {
        return photoSource;
    }

    /**
     * Assigns the public createTime field, which can also be set directly.
     */
    public void setCreateTime(long _create_time) {
        this.createTime = _create_time;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setGender(long gender) {
        this.gender = gender;
    }

    public long getGender() {
        return gender;
    }

    public int getReadFlags() {
        return readFlags;
    }

    public void setReadFlags(int readFlags) {
        this.readFlags = readFlags;
    }

    public int getEverLikes() {
        return everLikes;
    }

    public void setEverLikes(int everLikes) {
        this.everLikes = everLikes;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getCoverThumbnail() {
        return coverThumbnail;
    }

    public void setCoverThumbnail(String coverThumbnail) {
        this.coverThumbnail = coverThumbnail;
    }

    public String getCoverSource() {
        return coverSource;
    }

    public void setCoverSource(String coverSource) {
        this.coverSource = coverSource;
    }

    public int getFan() {
        return fan;
    }

    /**
     * True only when fan is exactly 1. For example, 0, 2 or -1 all return false, while getFan()
     * still returns the raw value.
     */
    public boolean isFan() {
        return fan == 1;
    }

    public void setFan(int fan) {
        this.fan = fan;
    }

    /**
     * Backs the "isNewFriend" column, with the same accessor naming as FriendEntity.
     */
    public boolean isNewFriend() {
        return isNewFriend;
    }

    public void setNewFriend(boolean newFriend) {
        isNewFriend = newFriend;
    }
}
