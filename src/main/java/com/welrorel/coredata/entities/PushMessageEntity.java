/*
 * Maps rows of the push_msg table, each holding an integer key id and a long msgID, through plain
 * getters and setters with no checks.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "push_msg")
public class PushMessageEntity {

    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "msgID")
    private long msgID;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setMsgID(long msgID) {
        this.msgID = msgID;
    }

    public long getMsgID() {
        return msgID;
    }
}
