/*
 * Holds one row of the expecting_user table through xUtils @Column mapping, pairing uid with
 * my_uid and keeping nickname, avatar and a creation time with them. The accessors only copy
 * values.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A user who expects the player's events.
 */
@Table(name = "expecting_user")
public class ExpectingUserEntity {
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "uid")
    private String uid;
    /**
     * The field myUID maps to the column my_uid, so queries must use the column name.
     */
    @Column(name = "my_uid")
    private String myUID;
    @Column(name = "nickname")
    private String nickname;
    @Column(name = "avatar")
    private String avatar;
    @Column(name = "createTime")
    private long createTime;
    /**
     * Public as well as having accessors, so code can write it directly without going through
     * setHasRead.
     */
    @Column(name = "hasRead")
    public boolean hasRead;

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

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isHasRead() {
        return hasRead;
    }

    public void setHasRead(boolean hasRead) {
        this.hasRead = hasRead;
    }
}
