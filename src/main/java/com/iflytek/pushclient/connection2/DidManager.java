/*
 * Gets the device id (did) from the token service and keeps it in PreferenceStore. getDid, hasDid
 * and clearDid recompute the key from PushConstants.deviceId on every call, so changing deviceId
 * switches which stored did they see.
 */
package com.iflytek.pushclient.connection2;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.device.DeviceInfo;
import com.iflytek.pushclient.error.HttpException;
import com.iflytek.pushclient.http.HttpUtil;
import com.iflytek.pushclient.util.PreferenceStore;
import com.iflytek.pushclient.util.PushLog;

import org.json.JSONObject;

/**
 * 设备did管理：向token服务请求did，并保存在PreferenceStore中。
 * 设置了PushConstants.deviceId时did保存在vdid下，并以该设备标识请求。
 */
public class DidManager {

	/**
	 * requestDid calls exactly one of these methods, on its own calling thread.
	 */
	public interface Callback {
		void onGetDidSuccess(String did, String appId);

		void onGetDidFailed();
	}

	private final String tag = "DidManager";

	private Context context;
	private String url;

	public DidManager(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	private String getDidKey() {
		return TextUtils.isEmpty(PushConstants.deviceId) ? "com.iflytek.pushclient.did"
				: "com.iflytek.pushclient.vdid";
	}

	/**
	 * Read from the store each time, so a did removed there is gone here too.
	 */
	public String getDid() {
		return PreferenceStore.getInstance(context).getString(getDidKey(), "");
	}

	public boolean hasDid() {
		return !TextUtils.isEmpty(getDid());
	}

	public void clearDid() {
		PreferenceStore.getInstance(context).remove(getDidKey());
	}

	/**
	 * Blocks on the request; the result is stored before the callback runs.
	 */
	public void requestDid(String appId, Callback callback) {
		String did = null;
		try {
			JSONObject request = new JSONObject();
			request.putOpt("appid", appId);
			// The device identifier is the MAC address from DeviceInfo unless deviceId is set.
			request.putOpt("devid", TextUtils.isEmpty(PushConstants.deviceId)
					? DeviceInfo.getInstance(context).getMacAddress() : PushConstants.deviceId);
			String response = HttpUtil.post(url, ClientManager.signRequest(url, request));
			PushLog.warn(tag, "requestDid | response = " + response);
			JSONObject json = new JSONObject(response);
			// A missing ret reads as -1 and counts as a failure.
			if (json.optInt("ret", -1) == 0) {
				did = json.optString("did");
			}
		} catch (HttpException e) {
			PushLog.errorWithThrowable(tag, "requestDid | network error", e);
		} catch (Exception e) {
			PushLog.errorWithThrowable(tag, "requestDid | bad response", e);
		}

		// Reached with null after any exception or a nonzero ret, and with an empty string when
		// ret is 0 but no did is given; both fail without touching the store.
		if (TextUtils.isEmpty(did)) {
			callback.onGetDidFailed();
			return;
		}
		PreferenceStore.getInstance(context).putString(getDidKey(), did);
		callback.onGetDidSuccess(did, appId);
	}
}
