package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The last call outcome between the player and targetID about one event.
 * type is the side (Constant.MissSOut, MissSIn, MissROut, MissRin), state the outcome code of that side.
 */
@Table(name = "call_loss")
public class CallLossEntity {
    /**
     * Local primary key of call_loss. The pair targetID and eventID together with type picks the
     * outcome.
     */
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "eventID")
    private String eventID;
    @Column(name = "targetID")
    private String targetID;
    /**
     * Which side of the call this row records. state is read against it.
     */
    @Column(name = "type")
    private int type;
    /**
     * Meaning depends on type. Compare only rows of the same type.
     */
    @Column(name = "state")
    private int state;
    /** 0 hides the record from the badges. */
    @Column(name = "visible")
    private int visible;
    /** Visible outcomes recorded since the record was last read. */
    @Column(name = "unread")
    private int unread;
    /** How many times the outcome was recorded. */
    @Column(name = "repeat")
    private int repeat;
    /** When it was last recorded, ms. */
    @Column(name = "time")
    private long time;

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
    }

    public String getTargetID() {
        return targetID;
    }

    public void setTargetID(String targetID) {
        this.targetID = targetID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
