/*
 * Stores one voice file as a voice row through xUtils: the md5 of the file's content and the local
 * path of the file. This lets a file be looked up on disk by its md5.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A downloaded voice message file, by the md5 of its content.
 */
@Table(name = "voice")
public class VoiceEntity {
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "md5")
    private String md5;
    @Column(name = "path")
    private String path;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
