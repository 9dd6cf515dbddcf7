/*
 * Maps one row of the xUtils "fan" table, which pairs an event id with a human id and a callable
 * flag. Each column can be reached directly as a field or through plain getters and setters.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "fan")
public class FanEntity {
    /**
     * Marked as the table's id column, so the ORM uses this value to tell rows apart.
     */
    @Column(isId = true, name = "id")
    private int id;
    @Column(name = "eventId")
    public String eventID;
    @Column(name = "humanId")
    public String humanId;
    @Column(name = "callable")
    public boolean callable;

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
}
