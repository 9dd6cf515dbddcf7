/*
 * Stores one key/value pair of strings in the name_value table through xUtils, with id as the row
 * key.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One key/value setting.
 */
@Table(name = "name_value")
public class NameValueEntity {
    @Column(name = "id", isId = true)
    private int id;
    /**
     * No unique constraint is declared on key, so whether a key appears only once depends on the
     * code that saves rows.
     */
    @Column(name = "key")
    private String key;
    @Column(name = "value")
    private String value;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
