package com.welrorel.statistics;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A stat report not yet delivered: its encoded request body, kept under the report's random id
 * until a resend succeeds.
 */
@Table(name = "stat")
public class StatEntity {
    /**
     * Row key of the table; the report itself is identified by random_id.
     */
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "random_id")
    private String randomID;
    /**
     * Holds the request body already encoded, so a resend does not rebuild it.
     */
    @Column(name = "content")
    private String content;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRandomID() {
        return randomID;
    }

    public void setRandomID(String randomID) {
        this.randomID = randomID;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
