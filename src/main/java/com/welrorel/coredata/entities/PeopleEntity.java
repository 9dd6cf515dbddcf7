/*
 * Maps one row of the xUtils "people" table, which describes a person for a local owner: identity,
 * profile text, avatar, photo and cover images, friendship and chat state, and flags. The class
 * only holds data; its one piece of logic is a check derived from the fan column. Every column has
 * a getter and a setter. The public columns can also be written directly, and either path changes
 * the same stored value.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "people")
public class PeopleEntity {
    /**
     * Marked as the table's id column, so the ORM uses it to tell rows apart; it is separate from
     * the uid column.
     */
    @Column(isId = true, name = "id")
    private int id;
    /**
     * Identifies the person this row describes, as distinct from the owner's uid held in myUID.
     */
    @Column(name = "uid")
    public String uid;
    /**
     * 拥有人的uid
     */
    @Column(name = "my_uid")
    public String myUID;
    @Column(name = "nickname")
    public String nickname;
    /**
     * Text columns such as bio, draft, avatar and the photo and cover fields start as empty
     * strings rather than null. An entity saved without setting them therefore stores empty text,
     * not nulls.
     */
    @Column(name = "bio")
    private String bio = "";
    @Column(name = "birthday")
    private int birthday;
    @Column(name = "avatar")
    public String avatar = "";
    @Column(name = "photoThumbnail")
    public String photoThumbnail = "";
    @Column(name = "photoSource")
    public String photoSource = "";
    @Column(name = "createTime")
    public long createTime;
    @Column(name = "dateID")
    public String dateID;
    @Column(name = "becomeFriendTime")
    private long becomeFriendTime;
    @Column(name = "intimacy")
    private int intimacy;
    @Column(name = "draft")
    private String draft = "";
    @Column(name = "latestMessageTime")
    private long latestMessageTime;
    @Column(name = "type")
    private int type;
    /**
     * Starts at 0. The class gives no meaning to individual values; it only stores and returns the
     * int.
     */
    @Column(name = "readFlags")
    private int readFlags = 0;
    @Column(name = "everLikes")
    public int everLikes;
    @Column(name = "cover")
    public String cover = "";
    @Column(name = "coverThumbnail")
    public String coverThumbnail = "";
    @Column(name = "coverSource")
    public String coverSource = "";
    @Column(name = "gender")
    public long gender;
    /**
     * Stored as an int rather than a boolean, with 0 as the starting value; isFan turns it into a
     * yes or no.
     */
    @Column(name = "fan")
    private int fan = 0;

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
     * The parameter name differs from the field, but the value is written to createTime and so to
     * the createTime column.
     */
    public void setCreateTime(long create_time) {
        this.createTime = create_time;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Kept as a long and passed through unchanged; the class applies no mapping to the number.
     */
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
     * Reports true only when fan is exactly 1, so 0, 2 or -1 all give false; use getFan to see the
     * raw number.
     */
    public boolean isFan() {
        return fan == 1;
    }

    public void setFan(int fan) {
        this.fan = fan;
    }
}
