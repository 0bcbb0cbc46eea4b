/*
 * Sends tag commands to the tag service and builds the preset tags that describe the device and
 * the app. requestTags does its work on TaskPool and signs the JSON request through ClientManager.
 * It always ends by calling the callback once, echoing its inputs back together with an error
 * code.
 */
package com.iflytek.pushclient.connection2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.device.DeviceInfo;
import com.iflytek.pushclient.error.HttpException;
import com.iflytek.pushclient.http.HttpUtil;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.PushUtility;
import com.iflytek.pushclient.util.TaskPool;

import org.json.JSONObject;

/**
 * 标签管理：向tag服务设置、追加、删除标签
 */
public class TagsUtil {

	/**
	 * One tag, or several separated by commas: letters, digits, '_' or Chinese, 1 to 40 each.
	 */
	public static final String TAG_REGEX = "[a-zA-Z0-9_\u4e00-\u9fa5]{1,40}(,[a-zA-Z0-9_\u4e00-\u9fa5]{1,40})*";

	public enum TagType {
		USER_DEFINED, PRESET, BASIC_PRESET
	}

	public interface Callback {
		void onTagResult(String pkgName, String appId, int cmd, String tags, TagType tagType, int errorCode);
	}

	private final String tag = "TagsUtil";

	private String url;

	/**
	 * The context is not kept; only the url is.
	 */
	public TagsUtil(Context context, String url) {
		this.url = url;
	}

	/**
	 * 设备与应用的基本预置标签
	 */
	public static JSONObject getPresetTags(Context context) {
		DeviceInfo deviceInfo = DeviceInfo.getInstance(context.getApplicationContext());
		// packageInfo may be null; putOpt then adds no appVersion key, and in the same way it
		// skips any null device value.
		PackageInfo packageInfo = PushUtility.getPackageInfo(context, context.getPackageName());
		JSONObject tags = new JSONObject();
		try {
			tags.putOpt("manufacturer", deviceInfo.getManufacturer());
			tags.putOpt("model", deviceInfo.getModel());
			tags.putOpt("osVersion", deviceInfo.getOsVersion());
			tags.putOpt("appVersion", packageInfo == null ? null : packageInfo.versionName);
		} catch (Exception e) {
			PushLog.warnWithThrowable("TagsUtil", "getPresetTags", e);
		}
		return tags;
	}

	/**
	 * Runs on the task pool. errorCode is the server's ret, -9000 on a network error, -1 for
	 * no answer and -3 for one that cannot be read.
	 */
	public void requestTags(final String pkgName, final String appId, final String did, final int cmd,
			final String tags, final TagType type, final Callback callback) {
		TaskPool.executor.execute(new Runnable() {
			@Override
			public void run() {
				// Assigned on every path below, so the callback always gets a code.
				int errorCode;
				try {
					JSONObject request = new JSONObject();
					request.putOpt("did", did);
					request.putOpt("appid", appId);
					request.putOpt("cmd", cmd);
					request.putOpt("tags", tags);
					// A null type throws here and is reported as -3 by the generic catch.
					request.putOpt("type", type.name());
					String response = HttpUtil.post(url, ClientManager.signRequest(url, request));
					PushLog.warn(tag, "requestTags | response = " + response);
					// An empty body gives -1, a missing ret gives -1, and text that is not JSON
					// throws and gives -3.
					errorCode = TextUtils.isEmpty(response) ? -1 : new JSONObject(response).optInt("ret", -1);
				} catch (HttpException e) {
					PushLog.errorWithThrowable(tag, "requestTags | network error", e);
					errorCode = PushConstants.NETWORK_ERROR;
				} catch (Exception e) {
					PushLog.errorWithThrowable(tag, "requestTags | bad response", e);
					errorCode = -3;
				}
				// Runs outside the try, so an exception from the callback is not caught here.
				callback.onTagResult(pkgName, appId, cmd, tags, type, errorCode);
			}
		});
	}
}
