package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Maps the xUtils table "fan": each row links a playerID to a humanId and records a callable flag,
 * a checkpoint, an event id, an update time, a blink flag and a rose count. All columns except id
 * are public fields that can also be reached through getters and setters.
 */
@Table(name="fan")
public class HumanFanRelationshipEntity {

    @Column(name="id", isId=true)
    private int id;
    @Column(name="playerID")
    public String playerID;
    @Column(name="humanId")
    public String humanId;
    @Column(name="callable")
    public boolean callable;
    /**
     * A plain long value; the shown code does not compare it or advance it.
     */
    @Column(name="checkpoint")
    public long checkpoint;
    /**
     * The field eventID maps to the column "eventId", which differs only in letter case; queries
     * must use "eventId".
     */
    @Column(name="eventId")
    public String eventID;
    @Column(name="updateTime")
    public long updateTime;
    /**
     * Starts as true, so a new row stores true unless setBlink(false) or a direct write clears it
     * first.
     */
    @Column(name="blink")
    public boolean blink = true;
    /**
     * Stored as a long count with no bounds checked here.
     */
    @Column(name="roses")
    public long roses;

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getEventID() {
        return eventID;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setHumanId(String humanId) {
        this.humanId = humanId;
    }

    public String getHumanId() {
        return humanId;
    }

    public void setCallable(boolean callable) {
        this.callable = callable;
    }

    public boolean isCallable() {
        return callable;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }

    public String getPlayerID() {
        return playerID;
    }

    public void setCheckpoint(long checkpoint) {
        this.checkpoint = checkpoint;
    }

    public long getCheckpoint() {
        return checkpoint;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setBlink(boolean blink) {
        this.blink = blink;
    }

    public boolean isBlink() {
        return blink;
    }

    public long getRoses() {
        return roses;
    }

    public void setRoses(long roses) {
        this.roses = roses;
    }
}
