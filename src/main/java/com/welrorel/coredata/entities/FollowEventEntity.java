/*
 * Holds one row of follow_event through xUtils @Column mapping: it links playerID to an event by
 * dateID, which is the key into ghost_event, where each dateID has one row.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * An event the player follows; the event itself is a GhostEventEntity.
 */
@Table(name = "follow_event")
public class FollowEventEntity {
    @Column(name = "id", isId = true)
    private int id;
    /**
     * playerID and userID are separate columns, and this class never sets one from the other.
     */
    @Column(name = "playerID")
    private String playerID;
    @Column(name = "userID")
    private String userID;
    @Column(name = "dateID")
    private String dateID;
    @Column(name = "createTime")
    private long createTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPlayerID() {
        return playerID;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getDateID() {
        return dateID;
    }

    public void setDateID(String dateID) {
        this.dateID = dateID;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
