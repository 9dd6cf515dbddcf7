/*
 * Stores one user's charm and sincerity scores as a user_scores row through xUtils. The row is
 * keyed locally by id and matched to the user by uid.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Charm and sincerity scores of one user.
 */
@Table(name = "user_scores")
public class UserScoresEntity {
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "uid")
    private String uid;
    /**
     * Both scores are long, so they can hold values beyond the int range.
     */
    @Column(name = "charm")
    private long charm;
    @Column(name = "sincerity")
    private long sincerity;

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

    public long getCharm() {
        return charm;
    }

    public void setCharm(long charm) {
        this.charm = charm;
    }

    public long getSincerity() {
        return sincerity;
    }

    public void setSincerity(long sincerity) {
        this.sincerity = sincerity;
    }
}
