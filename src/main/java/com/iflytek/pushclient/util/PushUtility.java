/*
 * Static helpers for the push client. They store key-value strings either in the system settings
 * table or in one text file per key under an xpush folder on external storage. They also check
 * whether PushService is running, read package and user information, open apps, URIs and intent
 * URIs, and find the app key. Most methods catch their own exceptions, log them through PushLog,
 * and report failure with null, an empty string, false or by doing nothing, so callers must check
 * results instead of expecting exceptions.
 */
package com.iflytek.pushclient.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.iflytek.pushclient.PushManager;
import com.iflytek.pushclient.connection2.ClientManager;
import com.iflytek.pushclient.manager.PushService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/**
 *@Description 工具类
 */
public class PushUtility {
	/**
	 * 获取String型，存放于Setting中的数据
	 * 
	 * @param context
	 * @param key
	 *            字串
	 * @return 字串
	 */
	public static String getSettingString(Context context, String key) {
		// A null context returns an empty string but a failed read returns null, so callers must
		// handle both.
		if (null == context) {
			PushLog.warnTrace("Utility", "getSPString | context == null");
			return "";
		}
		String str = "";
		try {
			// Settings.System.getString returns null when the key is not in the table.
			str = Settings.System.getString(context.getContentResolver(), key);
		} catch (Exception e) {
			PushLog.error("Utility", "getSPString | " + key + "not found");
			return null;
		}

		return str;
	}
	
	public static String getSdCardString(Context context, String key) {
		try {
			// Key "msg", for example, maps to xpush/msg.txt under the external storage root, the
			// same path putSdCardString writes.
			final String fileDir = Environment.getExternalStorageDirectory()
					+ "/xpush";
			File file = new File(fileDir, key + ".txt");
			final String data = FileUtils.readFile(file);
			PushLog.warn("Utility", "getSDCardString str is:" + data);
			return data;
		} catch (Throwable e) {
			PushLog.error("Utility", "getSDCardString error");
		}
		// Any throwable from building the path or reading the file yields null.
		return null;
	}
	
	public static void putSdCardString(Context context, String key, String value) {
		try {
			// The context is only checked for null; the path comes from external storage alone.
			if (context == null) {
				PushLog.error("Utility", "context is null");
				return;
			}

			// 设置存放文件夹
			final String fileDir = Environment.getExternalStorageDirectory()
					+ "/xpush";

			// Writes only when createFile reports success; otherwise the value is dropped without
			// a log.
			if (FileUtils.createFile(fileDir, key + ".txt")) {
				File file = new File(fileDir + File.separator + key + ".txt");
				FileUtils.writeFile(file, value);
			}
		} catch (Exception e) {
			PushLog.error("Utility", "putSDCardString error:" + e);
		}
	} 

	/**
	 * 把键值对记录在Setting数据库中
	 * 
	 * @param key
	 * @param value
	 */
	public static void putSettingString(Context context, String key, String value) {
		try {
			if (null == context) {
				PushLog.warnTrace("Utility", "putSPString | context is null");
				return;
			}
			// Writing system settings throws without the needed permission; the catch logs it and
			// the call returns normally.
			Settings.System.putString(context.getContentResolver(), key, value);
		} catch (Exception e) {
			PushLog.error("Utility", "putSettingString error:" + e);
		}
	}

	/**
	 * Compared against the class names of running services to detect PushService.
	 */
	private static final String pushServiceClassName = PushService.class
			.getName();

	public static boolean isPushServiceRunning(Context context) {
		if (null == context)
			return false;
		boolean isRunning = false;
		try {
			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> runningAppList = manager
					.getRunningServices(Integer.MAX_VALUE);
			for (int i = 0; i < runningAppList.size(); i++) {
				String cname = runningAppList.get(i).service.getClassName()
						.toString();
				// Stops at the first match; any exception leaves the result false.
				if (PushUtility.pushServiceClassName.equals(cname)) {
					isRunning = true;
					break;
				}
			}
		} catch (Exception e) {			
			PushLog.errorWithThrowable("Utility", "isPushServiceRunning error", e);
		}
		return isRunning;
	}
	
	/**
	 * 版本信息
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		// Names that StringUtils.isEmpty rejects return null; a lookup failure, such as a package
		// that is not installed, is logged and also returns null.
		if (StringUtils.isEmpty(packageName))
			return null;

		PackageInfo pInfo = null;
		PackageManager pm = context.getPackageManager();
		try {
			pInfo = pm.getPackageInfo(packageName, 0);
		} catch (Exception e) {
			PushLog.errorWithThrowable("Utility", "getPackageInfo | error", e);
		}
		return pInfo;
	}

	/**
	 * 通过反射获取当前用户的序列号
	 * 
	 * @param context
	 * @return
	 */
	public static String getUserSerial(Context context) {
		if (null == context)
			return null;
		// Fetched by its plain service name and used only through reflection.
		Object userManager = context.getSystemService("user");
		if (userManager == null) {
			PushLog.error("Utility", "userManager not exsit !!!");
			return null;
		}

		try {
			// Process.myUserHandle is static, so the target passed to invoke is ignored.
			Method myUserHandleMethod = android.os.Process.class.getMethod(
					"myUserHandle", (Class<?>[]) null);
			Object myUserHandle = myUserHandleMethod.invoke(
					android.os.Process.class, (Object[]) null);
			// Looked up by the handle's runtime class, which must match the declared parameter
			// type exactly for getMethod to find it.
			Method getSerialNumberForUser = userManager.getClass().getMethod(
					"getSerialNumberForUser", myUserHandle.getClass());
			// The boxed result is unboxed to long before becoming a decimal string.
			long userSerial = (Long) getSerialNumberForUser.invoke(
					userManager, myUserHandle);
			String userSerialString = String.valueOf(userSerial);
			PushLog.warn("Utility", "getUserSerial | userSerial = "
					+ userSerialString);

			return userSerialString;
		} catch (Exception e) {
			PushLog.errorWithThrowable("Utility", "", e);
		}
		return null;
	}
	
	public static void launchApp(Context context, String packageName) {
		if (null == context || TextUtils.isEmpty(packageName)) {
			return;
		}
		try {
			PackageManager pm = context.getPackageManager();
			// getLaunchIntentForPackage returns null when the package has no launcher activity;
			// the next line then throws and the catch logs it.
			Intent appIntent = pm.getLaunchIntentForPackage(packageName);
			// NEW_TASK is required when starting an activity from a context that is not an
			// activity.
			appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(appIntent);
		} catch (Exception e) {
			PushLog.errorWithThrowable("Utility", "launchApp error", e);			
		}
	}
	
	public static void openUri(Context context, String uri){
		if (null == context || TextUtils.isEmpty(uri)) {
			return;
		}
		try {
			Intent mIntent = new Intent();
			mIntent.setAction(Intent.ACTION_VIEW);
			// The URI's scheme decides which app handles ACTION_VIEW, e.g. an http link opens in a
			// browser.
			Uri mUri = Uri.parse(uri);
			mIntent.setData(mUri);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mIntent);
		} catch (Exception e) {
			PushLog.errorWithThrowable("Utility", "launchApp error", e);
		}
	}
	
	public static void launchCustomUri(Context context, String customUri) {
		if (null == context || TextUtils.isEmpty(customUri)) {
			return;
		}
		try {
			// Parses a serialized intent URI with no flags.
			Intent intent = Intent.parseUri(customUri, 0);
			// Clears any selector so the intent resolves only through its own action, data and
			// component.
			intent.setSelector(null);
			// Strips the four URI permission grant flags, so the started activity gets no read,
			// write, persistable or prefix grant from this app.
			intent.setFlags(intent.getFlags()
					& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
							| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
			ComponentName component = intent.getComponent();
			// An explicit component must resolve to an exported activity or nothing starts;
			// getActivityInfo throws for an unknown component and the catch logs it. Intents with
			// no component start without this check.
			if (null != component) {
				ActivityInfo info = context.getPackageManager()
						.getActivityInfo(component, 0);
				if (null == info || !info.exported) {
					PushLog.error("Utility", "launchCustom | activity not exported");
					return;
				}
			}
			context.startActivity(intent);
		} catch (Exception e) {
			PushLog.errorWithThrowable("Utility", "launchCustom error", e);
		}
	}

	/**
	 * 推送开关：本应用已绑定（startWork之后、stopWork之前）时为开
	 */
	public static boolean isPushEnabled(Context context) {
		// True while ClientManager holds an item for this app's own package name; exceptions are
		// not caught here.
		return ClientManager.getInstance(context).findClientItem(context.getPackageName()) != null;
	}

	/**
	 * 获取appKey：优先使用PushManager.APPID，否则读取AndroidManifest中的meta-data
	 * 
	 * @return
	 */
	public static String getAppKey(Context context) {
		final String KEY = "IFLYTEK_APPKEY";
		String appKey = "";
		try {
			// A non-empty PushManager.APPID wins and the manifest is never read.
			if (StringUtils.isEmpty(PushManager.APPID)) {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				if (null != info && null != info.metaData) {
					// A missing entry makes get return null and toString throw; the catch logs it
					// and an empty key is returned.
					String metaInfo = info.metaData.get(KEY).toString();
					if (!TextUtils.isEmpty(metaInfo)) {
						// Trims, then removes every single quote, e.g. " 'ab12' " becomes ab12.
						appKey = metaInfo.trim();
						if (appKey.contains("'")){
							appKey = appKey.replace("'", "");
						}
					}
				}
				// Only logs; the empty key is still returned.
				if (TextUtils.isEmpty(appKey)) {
					PushLog
					.error("Utility",
							"Can not find IFLYTEK_APPKEY meta-data from AndroidManifest.xml.");
				}
			} else {
				appKey = PushManager.APPID;
			}
		} catch (Exception e) {
			PushLog
					.errorWithThrowable("Utility",
							"Can not find IFLYTEK_APPKEY meta-data from AndroidManifest.xml.",
							e);
		}
		return appKey;
	}
}
