package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Every event seen from the server, one row per dateID; the other event tables refer to it. It has
 * the columns of EventEntity plus the roses.
 */
@Table(name = "ghost_event")
public class GhostEventEntity extends EventEntity {
    /** Roses the author attached to the event. */
    @Column(name = "roses")
    private int roses;
    /** Roses this player paid to follow it. */
    @Column(name = "followRose")
    private long followRose;

    public int getRoses() {
        return roses;
    }

    public void setRoses(int roses) {
        this.roses = roses;
    }

    public long getFollowRose() {
        return followRose;
    }

    public void setFollowRose(long followRose) {
        this.followRose = followRose;
    }
}
