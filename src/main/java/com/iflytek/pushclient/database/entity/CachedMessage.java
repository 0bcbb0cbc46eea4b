package com.iflytek.pushclient.database.entity;

import android.content.ContentValues;

import com.iflytek.pushclient.data.PushMessage;

import java.lang.reflect.Field;

/**
 * 创建表
 * CREATE TABLE if not exists [t_cachedmsg] (
 * [_id] integer NOT NULL PRIMARY KEY ASC AUTOINCREMENT UNIQUE,
 * [msgId] TEXT  UNIQUE,
 * [appId] TEXT,
 * [msgType] TEXT,
 * [title] TEXT,
 * [content] TEXT,
 * [icon] TEXT,
 * [action] TEXT,
 * [expireTime] integer,
 * [nofityShowTime] integer,
 * [sid] TEXT,
 * [notificationBuilderId] integer,
 * [customAction] TEXT,
 * [extraContent] TEXT,
 * [recvTime] bigint
 * 删除表
 * drop table if exists [t_cachedmsg]
 */
public class CachedMessage extends PushMessage implements DbEntity {
    /**
     * query creates rows with newInstance, which needs this public no-argument constructor.
     */
    public CachedMessage() {
        super();
    }

    /**
     * 用PushMessage初始化DbEntitiy
     *
     * @param message
     */
    public CachedMessage(PushMessage message) {
        super();
        this.msgId = message.getMsgId();
        this.appId = message.getAppId();
        this.msgType = message.getMsgType();
        this.title = message.getTitle();
        this.content = message.getContent();
        this.icon = message.getIcon();
        this.action = message.getAction();
        this.expireTime = message.getExpireTime();
        this.nofityShowTime = message.getNofityShowTime();
        this.sid = message.getSid();
        this.notificationBuilderId = message.getNotificationBuilderId();
        this.customAction = message.getCustomAction();
        this.extraContent = message.getExtraContent();
        this.recvTime = message.getRecvTime();
    }

    /**
     * Keys must match the t_cachedmsg column names. _id is left out so SQLite assigns it.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("msgId", this.msgId);
        cv.put("appId", this.appId);
        cv.put("msgType", this.msgType);
        cv.put("title", this.title);
        cv.put("content", this.content);
        cv.put("icon", this.icon);
        cv.put("action", this.action);
        cv.put("expireTime", this.expireTime);
        cv.put("nofityShowTime", this.nofityShowTime);
        cv.put("sid", this.sid);
        cv.put("notificationBuilderId", this.notificationBuilderId);
        cv.put("customAction", this.customAction);
        cv.put("extraContent", this.extraContent);
        cv.put("recvTime", this.recvTime);

        return cv;
    }

    @Override
    public <T> void putColumn(String column, T value) {
        // _id is the SQL primary key
        if ("_id".equals(column)) {
            // _id is assigned by SQLite and is never copied into the entity.
            return;
        }

        // make sure the value is correct (int or long)
        Class<?> cls = getClass();
        try {
            //字段声明在父类中，所以需要用getSuperclass()来获取属性
            Field field = cls.getSuperclass().getDeclaredField(column);
            if (null == field) {
                return;
            }
            field.setAccessible(true);
            Class<?> fieldCls = field.getType();
            // query delivers integer columns as long. long and int fields are set by reparsing the
            // value's text, e.g. a long 3 becomes the int 3 for an int field.
            if (fieldCls == long.class) {
                field.set(this, Long.parseLong(value.toString()));
            } else if (fieldCls == int.class) {
                field.set(this, Integer.parseInt(value.toString()));
            } else {
                // Other fields take the value as given, so its type must fit the field; otherwise
                // IllegalArgumentException is logged and the field is left unchanged.
                field.set(this, value);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
