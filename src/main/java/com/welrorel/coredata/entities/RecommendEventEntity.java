/*
 * Maps rows of the recommend_event table, each linking the string identifiers dateID, userID and
 * playerID with an access integer and a sendTime long. The accessors copy values with no checks.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "recommend_event")
public class RecommendEventEntity {
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "dateID")
    private String dateID;
    @Column(name = "userID")
    private String userID;
    @Column(name = "playerID")
    private String playerID;
    /**
     * access starts at 0 for a new instance, so an entity saved without calling setAccess stores 0
     * in the access column.
     */
    @Column(name = "access")
    private int access = 0;
    /**
     * sendTime has no initializer, so it is 0 unless setSendTime is called before saving.
     */
    @Column(name = "sendTime")
    private long sendTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDateID() {
        return dateID;
    }

    public void setDateID(String dateID) {
        this.dateID = dateID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPlayerID() {
        return playerID;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }
}
