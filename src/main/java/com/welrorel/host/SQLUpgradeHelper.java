/*
 * Migrates the local SQLite schema to the current entity classes on a background thread, then
 * signals a listener. Callers register() with an ISQLUpgrade and then call get().upgrade(db),
 * which stores the DbManager and starts run(). For each class in getNewTables, a table that
 * already exists is renamed to name_temp, recreated from the entity definition, refilled row by
 * row from the temp copy, and the temp copy dropped; a missing table is simply created. When the
 * list is exhausted, run() removes this mediator, and onRemove calls the listener's onFinished on
 * that same thread.
 */
package com.welrorel.host;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.coredata.entities.CallLossEntity;
import com.welrorel.coredata.entities.DateByUserEntity;
import com.welrorel.coredata.entities.ExpectingUserEntity;
import com.welrorel.coredata.entities.FanNotificationEntity;
import com.welrorel.coredata.entities.FollowEventEntity;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.HomeEventEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.HumanFanRelationshipEntity;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.coredata.entities.NameValueEntity;
import com.welrorel.coredata.entities.PhotoWallEntity;
import com.welrorel.coredata.entities.PushMessageEntity;
import com.welrorel.coredata.entities.RandomEventEntity;
import com.welrorel.coredata.entities.RecommendEventEntity;
import com.welrorel.coredata.entities.UserScoresEntity;
import com.welrorel.coredata.entities.VoiceEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.SqlInfo;
import org.xutils.db.sqlite.SqlInfoBuilder;
import org.xutils.db.table.ColumnEntity;
import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;

public class SQLUpgradeHelper extends Mediator implements Runnable {
    public static final String NAME = "SQLDataHelper";

    /**
     * Set by upgrade() before the thread starts; run() dereferences it without a check.
     */
    private DbManager _mgr;
    private ISQLUpgrade _listener;

    /**
     * When a helper is already registered, this listener is dropped and get() keeps returning the
     * earlier instance.
     */
    public static void register(ISQLUpgrade listener){
        if (!MyFacade.get().hasMediator(NAME)) {
            SQLUpgradeHelper mediator = new SQLUpgradeHelper(listener);
            MyFacade.get().registerMediator(mediator);
        }
    }

    public static void remove(){
        MyFacade.get().removeMediator(NAME);
    }

    public static SQLUpgradeHelper get() {
        return (SQLUpgradeHelper) MyFacade.get().retrieveMediator(NAME);
    }

    public SQLUpgradeHelper(ISQLUpgrade listener){
        super(NAME, null);
        _listener = listener;
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
    }

    /**
     * Removal is the completion signal: run() calls remove() at its end, so the listener fires
     * once the last table is done.
     */
    @Override
    public void onRemove() {
        LogUtil.w("注销");
        if(_listener != null){
            _listener.onFinished();
        }
    }

    /**
     * No notifications of its own; both overrides defer to Mediator's defaults.
     */
    @Override
    public void handleNotification(INotification notification) {
        super.handleNotification(notification);
    }

    @Override
    public String[] listNotificationInterests() {
        return super.listNotificationInterests();
    }

    @Override
    public void run() {
        SQLiteDatabase database = _mgr.getDatabase();
        List<Class> newTables = getNewTables();
        List<String> oldTables = getOldTables();
        // The head of the list is removed after each pass, whether it succeeded or threw
        // DbException, so the loop ends after one attempt per class.
        while (!newTables.isEmpty()) {
            String tmpTableName = null;
            try {
                // Each table gets its own transaction, so one table's failure leaves the other
                // tables' results committed.
                database.beginTransaction();
                Class cls = newTables.get(0);
                TableEntity<?> table = _mgr.getTable(cls);
                if (findTable(oldTables, table.getName())) {
                    String tableName = table.getName();
                    // Example: a table named T is moved to T_temp, a fresh T is created from the
                    // entity, rows are copied back, and T_temp is dropped.
                    tmpTableName = tableName + "_temp";
                    renameTo(tableName, tmpTableName);
                    createTableIfNotExist(table);
                    Cursor cursor = _mgr.execQuery("SELECT * FROM " + tmpTableName);
                    // An empty old table copies nothing but is still dropped below.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            StringBuilder sql = new StringBuilder();
                            StringBuilder keys = new StringBuilder();
                            StringBuilder values = new StringBuilder();
                            sql.append("INSERT INTO ").append(tableName);
                            // Column order follows the entity's column map, so keys and values
                            // line up position by position.
                            LinkedHashMap<String, ColumnEntity> newTableColumns = table.getColumnMap();

                            LinkedHashMap<String, Object> oldTableColumns = getOldTableColumns(cursor);
                            for (Map.Entry<String, ColumnEntity> entry : newTableColumns.entrySet()) {
                                String name = entry.getKey();
                                keys.append(name).append(",");
                                // Columns new in the schema get 0; columns only in the old table
                                // are dropped. Every non-blob value is written as a quoted string
                                // literal, e.g. 5 becomes '5'.
                                Object value = oldTableColumns.containsKey(name) ? oldTableColumns.get(name) : 0;
                                if (value instanceof byte[]) {
                                    // Blobs go in as hex literals rather than quoted strings, so
                                    // the bytes are kept as they are.
                                    values.append(toBlobLiteral((byte[]) value)).append(",");
                                    continue;
                                }
                                // 转义单引号，防止值中含有引号时破坏 SQL
                                values.append("'").
                                        append(String.valueOf(value).replace("'", "''")).
                                        append("'").
                                        append(",");
                            }
                            // Drops the trailing comma; this needs at least one column in the map.
                            keys.deleteCharAt(keys.length()-1);
                            values.deleteCharAt(values.length()-1);

                            sql.append("(").append(keys.toString()).append(")");
                            sql.append(" VALUES ");
                            sql.append("(").append(values.toString()).append(")");
                            // Example: columns id and name with an old row (5, it's) give INSERT
                            // INTO T(id,name) VALUES ('5','it''s').
                            String execSql = sql.toString();
                            LogUtil.i(execSql);
                            _mgr.execNonQuery(execSql);
                        } while (cursor.moveToNext());
                    }
                    deleteTable(tmpTableName);
                } else {
                    createTableIfNotExist(table);
                }
                // Only reached when every step succeeded; otherwise endTransaction rolls back this
                // table's transaction.
                database.setTransactionSuccessful();
            } catch (DbException e) {
                LogUtil.e(e.getMessage());
                deleteTable(tmpTableName);
            } finally {
                database.endTransaction();
            }
            newTables.remove(0);
        }

        // Triggers onRemove, which calls the listener on this background thread.
        SQLUpgradeHelper.remove();
    }

    public void upgrade(final DbManager db){
        _mgr = db;
        // run() executes off the calling thread; the caller returns immediately and learns of
        // completion only through the listener.
        new Thread(this).start();
    }

    /**
     * Example: bytes {0x01, (byte) 0xAB} give X'01AB'. Masking with 0xFF turns the negative byte
     * -85 into 171, printed as AB, and Locale.US keeps the hex digits ASCII.
     */
    private static String toBlobLiteral(byte[] bytes) {
        StringBuilder sb = new StringBuilder("X'");
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.append("'").toString();
    }

    /**
     * Failures are logged and not rethrown, so run() carries on with the next step.
     */
    private void renameTo(String name,String newName){
        try {
            String sql = String.format(Locale.getDefault(),"ALTER TABLE %s RENAME TO %s", name, newName);
            _mgr.execNonQuery(sql);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * IF EXISTS makes dropping an absent table a no-op; other errors are only logged.
     */
    private void deleteTable(String name){
        try {
            _mgr.execNonQuery("DROP TABLE IF EXISTS " + name);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Exact, case-sensitive name match against the sqlite_master list.
     */
    private boolean findTable(List<String> tables,String tableName){
        boolean find = false;
        for (String table : tables) {
            if(table.equals(tableName)){
                find = true;
                break;
            }
        }
        return find;
    }

    private LinkedHashMap<String,Object> getOldTableColumns(Cursor cursor){
        LinkedHashMap<String,Object> ret = new LinkedHashMap<>();
        Object value;
        String[] columns = cursor.getColumnNames();
        for (String columnName : columns) {
            int columnIndex = cursor.getColumnIndex(columnName);
            int type = cursor.getType(columnIndex);
            // Each cell keeps its stored type: INTEGER as Long, FLOAT as Double, TEXT as String,
            // BLOB as byte[].
            switch (type){
                case Cursor.FIELD_TYPE_INTEGER:{
                    value = cursor.getLong(columnIndex);
                }
                break;
                case Cursor.FIELD_TYPE_FLOAT:{
                    value = cursor.getDouble(columnIndex);
                }
                break;
                case Cursor.FIELD_TYPE_STRING:{
                    value = cursor.getString(columnIndex);
                }
                break;
                case Cursor.FIELD_TYPE_BLOB:{
                    value = cursor.getBlob(columnIndex);
                }
                break;
                // A NULL cell lands here and is copied as 0, written '0' once quoted.
                default:{
                    value = 0;
                }
            }

            ret.put(columnName,value);
        }
        return ret;
    }

    private List<String> getOldTables() {
        List<String> ret = new ArrayList<>();
        try {
            // System tables sqlite_sequence and android_metadata are excluded. On DbException the
            // list is returned as built so far, possibly empty, and every class then takes the
            // create-only path.
            Cursor cursor = _mgr.execQuery("SELECT name FROM sqlite_master WHERE type='table' AND name<>'sqlite_sequence' AND name<>'android_metadata'");
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                LogUtil.d("table name:"+name);
                ret.add(name);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Only tables for these classes are migrated, in this order; existing tables not listed are
     * left untouched.
     */
    private List<Class> getNewTables() {
        List<Class> ret = new ArrayList<>();
        ret.add(AdminMessageHistoryEntity.class);
        ret.add(CallLossEntity.class);
        ret.add(DateByUserEntity.class);
        ret.add(HomeEventEntity.class);
        ret.add(FanNotificationEntity.class);
        ret.add(FollowEventEntity.class);
        ret.add(GhostEventEntity.class);
        ret.add(HumanEntity.class);
        ret.add(HumanFanRelationshipEntity.class);
        ret.add(MessageHistoryEntity.class);
        ret.add(MyEventEntity.class);
        ret.add(NameValueEntity.class);
        ret.add(PhotoWallEntity.class);
        ret.add(PushMessageEntity.class);
        ret.add(RandomEventEntity.class);
        ret.add(RecommendEventEntity.class);
        ret.add(VoiceEntity.class);
        ret.add(ExpectingUserEntity.class);
        ret.add(UserScoresEntity.class);
        return ret;
    }

    /**
     * After the CREATE statement built from the entity, runs the entity's onCreated SQL when it is
     * non-empty; a DbException from either reaches run()'s catch.
     */
    protected void createTableIfNotExist(TableEntity<?> table) throws DbException {
        SqlInfo sqlInfo = SqlInfoBuilder.buildCreateTableSqlInfo(table);
        _mgr.execNonQuery(sqlInfo);
        String execAfterTableCreated = table.getOnCreated();
        if (!TextUtils.isEmpty(execAfterTableCreated)) {
            _mgr.execNonQuery(execAfterTableCreated);
        }
    }
}
