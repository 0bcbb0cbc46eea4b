/*
 * Holds one client app's registration (package name, app id, device id) plus its push time
 * windows, cached message count and silent period, kept as raw JSON text. fromJson and parseList
 * build items from server JSON, and toJson writes the same keys back. The getters parse the stored
 * text only when asked, so a malformed string surfaces only at that point. Identity depends only
 * on package name, app id and device id, so two items with different schedules still compare
 * equal.
 */
package com.iflytek.pushclient.client;

import android.text.TextUtils;

import com.iflytek.pushclient.PushTimeSet;
import com.iflytek.pushclient.SlientTimeSet;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端信息
 */
public class ClientItem {
	/**
	 * 应用包名
	 */
	private String pkgName;

	/**
	 * 应用Id
	 */
	private String appId;

	/**
	 * 设备Id
	 */
	private String deviceId;

	/**
	 * 推送时段
	 */
	private String pushTimeSets = "[]";

	/**
	 * 消息条数
	 */
	private int msgCacheNum = 0;

	/**
	 * 静默时段
	 */
	private String slientTime = "{}";

	public ClientItem(){
		
	}
	public ClientItem(String pkgName, String appId, String deviceId) {
		this.pkgName = pkgName;
		this.appId = appId;
		this.deviceId = deviceId;
	}

	public ClientItem(String pkgName, String appId, String deviceId,
			String pushTimeSets, int msgCacheNum, String slientTime) {

		this.pkgName = pkgName;
		this.appId = appId;
		this.deviceId = deviceId;
		this.pushTimeSets = pushTimeSets;
		this.msgCacheNum = msgCacheNum;
		this.slientTime = slientTime;
	}

	/**
	 * Missing string keys come back from optString as "" and a missing msgCacheNum as 0. Empty
	 * schedule strings are replaced with "[]" and "{}" so the lazy parsers always get valid JSON.
	 * Returns null only for a null input.
	 */
	public static ClientItem fromJson(JSONObject jsonObject) {

		if (null == jsonObject)
			return null;

		String pkgName = jsonObject.optString("pkgName");
		String appId = jsonObject.optString("appid");
		String deviceId = jsonObject.optString("did");

		String pushTimeSets = jsonObject.optString("pushTimeSets");
		int msgCacheNum = jsonObject.optInt("msgCacheNum");
		String slientTime = jsonObject.optString("slientTime");

		if (TextUtils.isEmpty(pushTimeSets)) {
			pushTimeSets = "[]";
		}

		if (TextUtils.isEmpty(slientTime)) {
			slientTime = "{}";
		}
		
		return new ClientItem(pkgName, appId, deviceId, pushTimeSets,
		msgCacheNum, slientTime);
	}

	/**
	 * 解析客户端列表
	 * 
	 * @param content
	 * @return
	 */
	public static List<ClientItem> parseList(String content) {
		// Null or empty content gives null, not an empty list.
		if (StringUtils.isEmpty(content)) {
			return null;
		}

		List<ClientItem> clientItems = null;
		try {
			JSONArray array = new JSONArray(content);

			// An empty array also leaves the result null.
			if (null != array && array.length() > 0) {
				clientItems = new ArrayList<ClientItem>();
				for (int i = 0; i < array.length(); i++) {
					// A non-object entry gives null here, fromJson then returns null, and the
					// entry is skipped.
					JSONObject object = array.optJSONObject(i);

					ClientItem clientItem = fromJson(object);
					if (null != clientItem) {
						clientItems.add(clientItem);
					}
				}
			}
		} catch (Exception e) {
			// If parsing fails, the result is null or the items read so far; the failure is only
			// logged.
			PushLog.warnWithThrowable("ClientItem", "parser", e);
		}

		return clientItems;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * 获取每天的推送时段
	 * 
	 * @return
	 */
	public HashMap<String, PushTimeSet> getPushTimeSets() {
		// Stays null if the stored text is not a JSON array; on a later element error, the days
		// read so far are returned.
		HashMap<String, PushTimeSet> map = null;

		try {
			JSONArray array = new JSONArray(pushTimeSets);
			map = new HashMap<String, PushTimeSet>();

			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);

				PushTimeSet timeSets = PushTimeSet.fromJson(jsonObject);
				// Keys are the day number as a string, so day 3 maps to "3". A repeated day
				// overwrites the earlier entry.
				map.put(jsonObject.getInt("day") + "", timeSets);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Returns true when the new text equals the old one, and stores the new text in both cases.
	 */
	public boolean updatePushTimeSets(String pushTimeSets) {
		boolean unchanged = this.pushTimeSets.equals(pushTimeSets);
		this.pushTimeSets = pushTimeSets;
		return unchanged;
	}

	/**
	 * 获取消息条数
	 * 
	 * @return
	 */
	public int getMsgCacheNum() {
		return msgCacheNum;
	}
	
	public void setMsgCacheNum(int msgCacheNum){
		this.msgCacheNum=msgCacheNum;
		
	}

	/**
	 * 获取静默时段
	 * 
	 * @return
	 */
	public SlientTimeSet getSlientTimeSet() {
		JSONObject jsonObject = null;
		try {
			// If this parse fails, jsonObject stays null and that null is handed to
			// SlientTimeSet.fromJson.
			jsonObject = new JSONObject(slientTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return SlientTimeSet.fromJson(jsonObject);
	}

	public void setSlientTime(String slientTime) {
		this.slientTime = slientTime;
	}

	/**
	 * 转换JSON对象
	 * 
	 * @return
	 */
	public JSONObject toJson() {
		JSONObject object = null;
		try {
			object = new JSONObject();

			// putOpt skips null values, so a null field leaves its key out of the output.
			object.putOpt("pkgName", pkgName);
			object.putOpt("appid", appId);
			object.putOpt("did", deviceId);
			// The stored strings are parsed again so they nest as real JSON rather than quoted
			// text. A parse failure here returns the object filled only up to this point.
			object.putOpt("pushTimeSets", new JSONArray(pushTimeSets));
			object.putOpt("msgCacheNum", msgCacheNum);
			object.putOpt("slientTime", new JSONObject(slientTime));

		} catch (Exception e) {
			PushLog.errorWithThrowable("ClientItem",
					"toJson | error", e);
		}

		return object;
	}
	
	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (!(object instanceof ClientItem))
			return false;

		ClientItem clientItem = (ClientItem)object;

		// Only the three identity fields are compared; pushTimeSets, msgCacheNum and slientTime
		// are ignored, and hashCode matches this.
		if (appId != null ? !appId.equals(clientItem.appId) : clientItem.appId != null)
			return false;
		if (deviceId != null ? !deviceId.equals(clientItem.deviceId) : clientItem.deviceId != null)
			return false;
		if (pkgName != null ? !pkgName.equals(clientItem.pkgName) : clientItem.pkgName != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = pkgName != null ? pkgName.hashCode() : 0;
		result = 31 * result + (appId != null ? appId.hashCode() : 0);
		result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);

		return result;
	}
}
