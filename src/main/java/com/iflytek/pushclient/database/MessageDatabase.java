/*
 * Stores cached push messages in one SQLite table, t_cachedmsg, through a single helper instance
 * that init must create before getInstance returns anything but null. The constructor opens the
 * database at once into a static field shared by every call, and ensureDatabase reopens it if it
 * was closed before each insert, delete and query. query builds one entity per row with the entity
 * class's no-arg constructor and passes each non-null column to putColumn, typed by the cursor's
 * column type. The schema is version 1, and an upgrade drops the table and every cached row.
 */
package com.iflytek.pushclient.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.iflytek.pushclient.database.entity.DbEntity;
import com.iflytek.pushclient.util.PushLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Xpush 数据库
 */
public class MessageDatabase extends SQLiteOpenHelper {

    /**
     * Stays null until init runs, so getInstance before init returns null.
     */
    private static MessageDatabase instance = null;
    /**
     * Shared by every helper; set by the constructor and replaced by init or ensureDatabase when
     * found closed.
     */
    private static SQLiteDatabase database = null;

    /**
     * used for singleton mode
     *
     * @param context
     * @param factory
     * @param version
     */
    private MessageDatabase(Context context, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, "Xpush.db", factory, version);

        // Opening here runs onCreate or onUpgrade while the object is still being constructed, so
        // the table exists before init returns.
        database = getReadableDatabase();
    }

    private MessageDatabase(Context context, int version) {
        this(context, null, version);
    }

    private MessageDatabase(Context context) {
        // Raising this version is what makes SQLiteOpenHelper call onUpgrade.
        this(context, 1);
    }

    /**
     * 获取实例
     */
    public static MessageDatabase getInstance() {
        return instance;
    }

    /**
     * 初始化
     *
     * @param context
     */
    public static void init(Context context) {
        // Each call builds a new helper and replaces the previous one.
        instance = new MessageDatabase(context);
        if (!database.isOpen()) {
            database = instance.getReadableDatabase();
        }
    }

    /**
     * create table
     *
     * @param db
     */
    private void createTables(SQLiteDatabase db) {
        StringBuffer sbCreate = new StringBuffer();
        // msgId is UNIQUE, so inserting a message whose msgId is already stored fails that row
        // instead of adding a duplicate.
        sbCreate.append("create table if not exists t_cachedmsg(")
                .append("[_id] integer PRIMARY KEY ASC AUTOINCREMENT UNIQUE NOT NULL")
                .append(",[msgId] text UNIQUE").append(",[appId] text")
                .append(",[msgType] text").append(",[title] text")
                .append(",[content] text").append(",[icon] text")
                .append(",[action] text").append(",[expireTime] integer")
                .append(",[nofityShowTime] integer").append(",[sid] text")
                .append(",[notificationBuilderId] integer").append(",[customAction] text")
                .append(",[extraContent] text").append(",[recvTime] bigint)");
        sbCreate.append(';');

        db.execSQL(sbCreate.toString());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * 数据库升级回调接口，如果版本号有更新，删除旧表并重新建表
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        PushLog.warn("XPushDatabase", "Upgrading database from version " + oldVersion + " to " + newVersion);
        if (newVersion != oldVersion) {
            // 先drop table，再重新建表
            db.execSQL("DROP TABLE IF EXISTS " + "t_cachedmsg");
            createTables(db);
        }
    }

    private SQLiteDatabase ensureDatabase() {
        if (!database.isOpen()) {
            database = getReadableDatabase();
        }
        return database;
    }

    /**
     * 插入记录
     *
     * @param table
     * @param records
     * @return 返回成功插入的数目，如果插入失败，返回-1
     */
    public <T extends DbEntity> long insert(String table, List<T> records) {
        // A null or empty list returns -1, the same value as a missing database.
        if (null == records || records.size() == 0) {
            return -1;
        }
        SQLiteDatabase db = ensureDatabase();
        if (null == db) {
            PushLog.error("XPushDatabase", "insert | database not exist, will create a new one.");
            db = getReadableDatabase();
            return -1;
        }

        // Only rows that went in are counted: for 3 records where one repeats a stored msgId, the
        // result is 2.
        long count = 0;
        for (DbEntity rec : records) {
            // SQLiteDatabase.insert reports failure by returning -1 rather than throwing.
            long value = db.insert(table, null, rec.toContentValues());
            if (-1 != value) {
                count++;
            }
        }
        return count;
    }

    /**
     * 删除记录
     *
     * @param table       tablename
     * @param whereClause clause
     * @param whereArgs   values
     * @return 返回删除的数目，如果数据库不存在，返回-1
     */
    public long delete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = ensureDatabase();
        if (null == db) {
            PushLog.error("XPushDatabase", "delete | database not exist, will create a new one.");
            db = getReadableDatabase();
            return -1;
        }
        // Returns the number of rows removed; a null whereClause removes every row.
        return db.delete(table, whereClause, whereArgs);
    }

    /**
     * 独立一个query方法，无具体业务方法
     */
    @SuppressLint("NewApi")
    public <T extends DbEntity> List<T> query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                                              String having, String orderBy, Class<T> clazz) {
        SQLiteDatabase db = ensureDatabase();
        if (null == db) {
            PushLog.error("XPushDatabase", "query | database not exist, will create a new one.");
            db = getReadableDatabase();
            return null;
        }
        if (null == clazz) {
            PushLog.error("XPushDatabase", "query | entity Class is null.");
            return null;
        }

        List<T> data = new ArrayList<T>();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        while (cursor.moveToNext()) {
            T item = null;
            try {
                // The entity class needs an accessible no-arg constructor.
                item = clazz.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            String[] colums = cursor.getColumnNames();
            for (int i = 0; i < colums.length; i++) {
                int colIndex = cursor.getColumnIndex(colums[i]);
                // Cursor.getType needs API 11, which is what the NewApi suppression covers.
                switch (cursor.getType(colIndex)) {
                    // NULL columns are skipped, so the entity keeps its constructor default for
                    // that field.
                    case Cursor.FIELD_TYPE_NULL:
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        byte[] blob = cursor.getBlob(colIndex);
                        item.putColumn(colums[i], blob);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        Double dobule = cursor.getDouble(colIndex);
                        item.putColumn(colums[i], dobule);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        // Integer columns arrive as long; CachedMessage.putColumn narrows them to
                        // int where the field is int.
                        long l = cursor.getLong(colIndex);
                        item.putColumn(colums[i], l);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        String string = cursor.getString(colIndex);
                        item.putColumn(colums[i], string);
                        break;
                    default:
                        break;
                }
            }
            data.add(item);
        }
        cursor.close();
        // An empty result gives null rather than an empty list, so callers must check for null.
        return (data.size() == 0)?null:data;
    }

    /**
     * 关闭数据库
     */
    @Override
    public void close() {
        // Closes the shared connection; the next insert, delete or query reopens it through
        // ensureDatabase.
        database.close();
    }
}
