/*
 * Stores one photo of a user's photo wall as a photo_wall row through xUtils: the owner's uid, the
 * image url, its position and a flag.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One photo on a user's photo wall; flag 1 marks it removed.
 */
@Table(name = "photo_wall")
public class PhotoWallEntity {
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "uid")
    private String uid;
    @Column(name = "url")
    private String url;
    /**
     * The field is index but the column is sn_index, so queries and ordering must use sn_index.
     */
    @Column(name = "sn_index")
    private int index;
    /**
     * A removed photo stays in the table with flag 1, so readers must skip such rows themselves.
     */
    @Column(name = "flag")
    private int flag;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
