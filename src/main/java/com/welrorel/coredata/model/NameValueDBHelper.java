/*
 * Stores settings as string key/value rows of NameValueEntity in an xUtils DbManager supplied by
 * the caller. Every typed config overload turns its value into text with String.valueOf and passes
 * it to config(String, String); every typed getter reads back through getString and parses the
 * text. Database errors are logged and swallowed, so a failed write goes unnoticed and reads then
 * fall back to an empty string or zero.
 */
package com.welrorel.coredata.model;

import com.welrorel.coredata.entities.NameValueEntity;

import java.util.List;
import java.util.Locale;

import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;

public class NameValueDBHelper {
    private DbManager _db;

    public NameValueDBHelper(DbManager db)
    {
        _db = db;
    }

    public void config(String key, boolean value) {
        config(key, String.valueOf(value));
    }

    public void config(String key, float value) {
        config(key, String.valueOf(value));
    }
    public void config(String key, double value) {
        config(key, String.valueOf(value));
    }

    public void config(String key, String value)
    {
        // The lookup and the save-or-update run under one lock on this helper, so two threads
        // writing the same key through the same helper cannot both find no row and each insert
        // one.
        synchronized (this)
        {
            try
            {
                // findFirst yields a single match, so if more than one row holds this key, only
                // that one row gets the new value.
                NameValueEntity entity = _db.selector(NameValueEntity.class).where("key", "==", key).findFirst();
                if (entity == null)
                {
                    NameValueEntity valueEntity = new NameValueEntity();
                    valueEntity.setKey(key);
                    valueEntity.setValue(value);
                    _db.save(valueEntity);
                }
                else
                {
                    entity.setValue(value);
                    _db.update(entity);
                }
            }
            catch (DbException e)
            {
                LogUtil.e(e.getMessage(), e);
            }
        }
    }

    public void config(String key, long value) {
        config(key, String.valueOf(value));
    }

    public void config(String key, int value) {
        config(key, String.valueOf(value));
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        // Boolean.valueOf yields true only for "true" in any letter case; the empty string
        // returned for a missing key gives false, and so does text like "1".
        return (value == null) ? false: Boolean.valueOf(value);
    }

    public float getFloat(String key) {
        String value = getString(key);
        // A missing key reads as "" and yields 0; stored text that is not a number, such as "abc",
        // makes Float.valueOf throw NumberFormatException.
        return (value.isEmpty()) ? 0: Float.valueOf(value);
    }

    public int getInt(String key) {
        String value = getString(key);
        // Integer.valueOf rejects decimals, so a key written with config(key, 1.5f) as "1.5"
        // throws NumberFormatException here rather than reading 1.
        return (value.isEmpty()) ? 0: Integer.valueOf(value);
    }

    public long getLong(String key) {
        String value = getString(key);
        return (value.isEmpty()) ? 0: Long.valueOf(value);
    }

    public double getDouble(String key) {
        String value = getString(key);
        return (value.isEmpty()) ? 0.0: Double.valueOf(value);
    }

    /**
     * Returns "" in three cases: no row for the key, a row whose value is null, and a database
     * error, so callers cannot tell them apart.
     */
    public String getString(String key) {
        synchronized (this)
        {
            try
            {
                NameValueEntity entity = _db.selector(NameValueEntity.class).where("key", "==", key).findFirst();
                if (entity == null)
                    return "";
                String ret = entity.getValue();
                return (ret != null) ? ret : "";
            }
            catch (DbException e)
            {
                LogUtil.e(e.getMessage(), e);
            }
        }
        return "";
    }

    public void clear()
    {
        try
        {
            _db.delete(NameValueEntity.class);
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage(), e);
        }
    }

    public void delete(String key)
    {
        try
        {
            NameValueEntity entity = _db.selector(NameValueEntity.class).where("key", "==", key).findFirst();
            if (entity != null)
                _db.delete(entity);
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage(), e);
        }
    }

    public void print()
    {
        String content = "params: \n";
        try
        {
            List<NameValueEntity> entities  = _db.findAll(NameValueEntity.class);
            if (entities.isEmpty())
            {
                content += "it is empty...";
            }
            else
            {
                for (NameValueEntity entity : entities)
                {
                    // Each row becomes one line with the id padded to at least two digits; for
                    // example id 5, key "a" and value "1" give "id:05 - a: 1".
                    String str = String.format(Locale.getDefault(), "id:%02d - %s: %s\n", entity.getId(), entity.getKey(), entity.getValue());
                    content += str;
                }
            }
        }
        catch (DbException e)
        {
            content += "happy error, " + e.getMessage();
        }

    }
}
