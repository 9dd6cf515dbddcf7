/*
 * Maps the xUtils table "fan_notification": an int key plus three string columns, with getters and
 * setters only.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name="fan_notification")
public class FanNotificationEntity {

    @Column(name="id", isId=true)
    private int id;
    @Column(name="dateID")
    private String dateID;
    /**
     * The capitalised field FanUID is stored under the column "fan_uid", and setFanUID assigns it
     * without this.
     */
    @Column(name="fan_uid")
    private String FanUID;
    @Column(name="playerID")
    private String playerID;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setDateID(String dateID) {
        this.dateID = dateID;
    }

    public String getDateID() {
        return dateID;
    }

    public void setFanUID(String fanUID) {
        FanUID = fanUID;
    }

    public String getFanUID() {
        return FanUID;
    }

    public String getPlayerID() {
        return playerID;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }
}
