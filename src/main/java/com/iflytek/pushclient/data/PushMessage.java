/*
 * Serializable carrier for one push message, read from and written to a flat JSON object. parser
 * builds an instance only when the JSON holds a non-empty msgId, filling each absent field with an
 * empty string or zero. toJson writes the same keys back, so its output can be read again by
 * parser. The JSON key for the application id is the lowercase appid while the field is appId, and
 * both methods must keep that key in step. The getters and setters only read and write the
 * protected fields.
 */
package com.iflytek.pushclient.data;

import android.text.TextUtils;

import com.iflytek.pushclient.util.PushLog;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 推送消息
 */
public class PushMessage implements Serializable {
	/**
	 * 推送唯一标识
	 */
	protected String msgId;
	protected String appId;
	/**
	 * 推送类型
	 */
	protected String msgType;
	/**
	 * 推送标题
	 */
	protected String title;
	/**
	 * 推送消息主题
	 */
	protected String content;
	/**
	 * 显示的图标
	 */
	protected String icon;
	/**
	 * 消息相关动作
	 */
	protected String action;
	/**
	 * 消息过期时间
	 */
	protected long expireTime;
	/**
	 * 消息到达后多久显示
	 */
	protected int nofityShowTime;
	/**
	 * 自定义extra content
	 */
	protected String extraContent;

	protected String sid;
	protected int notificationBuilderId;

	protected String customAction;
	
	/**
	 * 接收推送的时间
	 */
	protected long recvTime;

	/**
	 * Leaves strings null and numbers zero; toJson then leaves the null fields out.
	 */
	public PushMessage() {

	}

	/**
	 * The argument order differs from the field declaration order: sid, notificationBuilderId,
	 * customAction, extraContent and recvTime follow nofityShowTime, so callers must match this
	 * list exactly.
	 */
	public PushMessage(String msgId, String appId, String msgType,
			String title, String content, String icon, String action,
			long expireTime, int nofityShowTime,String sid,int notificationBuilderId,String customAction,String extraContent, long recvTime) {
		this.msgId = msgId;
		this.appId = appId;
		this.msgType = msgType;
		this.title = title;
		this.content = content;
		this.icon = icon;
		this.action = action;
		this.expireTime = expireTime;
		this.nofityShowTime = nofityShowTime;
		this.sid = sid;
		this.notificationBuilderId = notificationBuilderId;
		this.customAction = customAction;
		this.extraContent = extraContent;
		this.recvTime = recvTime;
	}

	/**
	 * 解析JSON数据
	 * 
	 * @param jsonBodyString
	 * @return
	 */
	public static PushMessage parser(String jsonBodyString) {
		// Null or empty input returns null before any parsing.
		if (TextUtils.isEmpty(jsonBodyString))
			return null;

		PushMessage message = null;
		try {
			// Malformed JSON throws here; the catch logs it and the method returns null.
			JSONObject jsonObject = new JSONObject(jsonBodyString);
			String msgId = jsonObject.optString("msgId", "");
			// Lowercase appid, the same key toJson writes.
			String appId = jsonObject.optString("appid", "");
			String msgType = jsonObject.optString("msgType", "");
			String title = jsonObject.optString("title", "");
			String content = jsonObject.optString("content", "");
			String action = jsonObject.optString("action", "");
			String icon = jsonObject.optString("icon", "");
			// Absent or non-numeric values fall back to 0 through optLong and optInt.
			long expireTime = jsonObject.optLong("expireTime", 0);
			int nofityShowTime = jsonObject.optInt("nofityShowTime", 0);
			int notificationBuilderId = jsonObject.optInt("notificationBuilderId",0);
			
			String customAction = jsonObject.optString("customAction","");
			
			String extraContent = jsonObject.optString("extraContent","");

			long recvTime = jsonObject.optLong("recvTime",0);

			// A message without msgId is dropped: {"title":"t"} yields null even though other
			// fields were read.
			if (!TextUtils.isEmpty(msgId)) {
				String sid = jsonObject.optString("sid", "");

				message = new PushMessage(msgId, appId, msgType, title, content,
						icon, action, expireTime, nofityShowTime,sid,notificationBuilderId,customAction,extraContent,recvTime);

			}
		} catch (Exception e) {
			// message is still null here, so a failed parse returns null.
			PushLog.warnWithThrowable("PushMessage", "", e);
		}
		return message;
	}

	/**
	 * @return the msgId
	 */
	public String getMsgId() {
		return msgId;
	}

	/**
	 * @param msgId
	 *            the msgId to set
	 */
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getNofityShowTime() {
		return nofityShowTime;
	}

	public void setNofityShowTime(int nofityShowTime) {
		this.nofityShowTime = nofityShowTime;
	}

	/**
	 * Uses the same keys parser reads; returns an empty string if building the JSON fails.
	 */
	public String toJson() {
		String json = "";
		try {
			JSONObject jsonObject = new JSONObject();
			// putOpt skips null values, so a field never set (title after the no-argument
			// constructor, say) is left out, and parser later reads it back as an empty string.
			jsonObject.putOpt("msgId", msgId);
			jsonObject.putOpt("appid", appId);
			jsonObject.putOpt("msgType", msgType);
			jsonObject.putOpt("title", title);
			jsonObject.putOpt("content", content);
			jsonObject.putOpt("action", action);
			jsonObject.putOpt("icon", icon);
			// Numeric fields are boxed and never null, so they are always written, zero included.
			jsonObject.putOpt("expireTime", expireTime);
			jsonObject.putOpt("nofityShowTime", nofityShowTime);
			jsonObject.putOpt("sid", sid);
			jsonObject.putOpt("notificationBuilderId", notificationBuilderId);
			
			jsonObject.putOpt("customAction", customAction);
			
			jsonObject.putOpt("extraContent", extraContent);
			jsonObject.putOpt("recvTime", recvTime);

			json = jsonObject.toString();
		} catch (Exception e) {
			PushLog.warnWithThrowable("PushMessage", "", e);
		}
		return json;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public int getNotificationBuilderId() {
		return notificationBuilderId;
	}

	public void setNotificationBuilderId(int notificationBuilderId) {
		this.notificationBuilderId = notificationBuilderId;
	}
	
	public String getCustomAction() {
		return customAction;
	}

	public void setCustomAction(String customAction) {
		this.customAction = customAction;
	}

	public String getExtraContent() {
		return extraContent;
	}

	public void setExtraContent(String extraContent) {
		this.extraContent = extraContent;
	}

	public long getRecvTime() {
		return recvTime;
	}

	public void setRecvTime(long recvTime) {
		this.recvTime = recvTime;
	}

}
