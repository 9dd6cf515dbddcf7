/*
 * Holds one row of home_event through xUtils @Column mapping, linking playerID to an event and its
 * author. dateID always follows eventID through the setter, so the row matches on either column.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * An event in the player's home list; the event itself is a GhostEventEntity.
 */
@Table(name = "home_event")
public class HomeEventEntity {
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "eventID")
    private String eventID;
    /** Same value as eventID: the table is queried by both names. */
    @Column(name = "dateID")
    private String dateID;
    /**
     * The field authorID maps to the column userID, so queries must use userID.
     */
    @Column(name = "userID")
    private String authorID;
    @Column(name = "playerID")
    private String playerID;
    @Column(name = "createTime")
    private long createTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
        // dateID has no setter of its own, so setting eventID is the only way to change it, and
        // the two stay equal.
        this.dateID = eventID;
    }

    public String getAuthorID() {
        return authorID;
    }

    public void setAuthorID(String authorID) {
        this.authorID = authorID;
    }

    public String getPlayerID() {
        return playerID;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
