/*
 * Collects device identity and hardware details for the push client behind a lazily created
 * singleton. The constructor builds a pipe-separated device summary from Build fields and the
 * screen size and caches the TelephonyManager. The getters then query the telephony, Build and
 * Wi-Fi services on each call. Failed lookups are caught and give empty strings.
 */
package com.iflytek.pushclient.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.iflytek.pushclient.util.PushLog;

import java.lang.reflect.Field;

public class DeviceInfo {

	private final String TAG = "Environment";
	
	private Context context;
	
	private TelephonyManager telephonyManager;
	
	private String deviceInfo;
	
	private static DeviceInfo instance;
	
	private DeviceInfo(Context context){
		this.context = context;
		init();
	}
	
	/**
	 * Only the Context from the first call is kept; later contexts are ignored.
	 */
	public static DeviceInfo getInstance(Context context){
		if(null == instance){
			synchronized (DeviceInfo.class) {
				if(null == instance){
					instance = new DeviceInfo(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Builds "MANUFACTURER|MODEL|PRODUCT|ANDROID<release>|W*H", and appends "|HARDWARE" only when
	 * SDK_INT is above 7.
	 */
	private void init(){
		final String osVersion = Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		sb.append(getBuildProperty("MANUFACTURER")).append('|');
		sb.append(getBuildProperty("MODEL")).append('|');
		sb.append(getBuildProperty("PRODUCT")).append('|');
		sb.append(("ANDROID" + osVersion)).append('|');
		sb.append(getScreenSize());
		
		if (Build.VERSION.SDK_INT > 7) {
			sb.append('|'+getBuildProperty("HARDWARE"));
		}
		deviceInfo = sb.toString();
		
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Reads a static Build field by name through reflection. A missing field, or a null value
	 * whose toString throws, yields "".
	 */
	private String getBuildProperty(String key) {
		try {
			Field f = android.os.Build.class.getField(key);
			if (null != f) {
				return f.get(null).toString();
			}
		} catch (Exception e) {

		}
		return "";
	}

	public String getScreenSize() {
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display mDisplay = windowManager.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		
		mDisplay.getMetrics(dm);
		int realWidth = dm.widthPixels;
		int realHeight = dm.heightPixels;

		int width = 0;
		int height = 0;

		// Orientation 0 reports the display as is; any other orientation swaps the sides. For
		// example, a display 1920 wide and 1080 tall in orientation 1 gives "1080*1920", matching
		// orientation 0.
		if (mDisplay.getOrientation() == 0) {
			width = mDisplay.getWidth();
			height = mDisplay.getHeight();
		} else {
			width = mDisplay.getHeight();
			height = mDisplay.getWidth();
		}

		return "" + width + "*" + height;
	}

	/**
	 * 获取设备IMSI
	 * 
	 * @return
	 */
	public String getImsi() {
		String imsi = "";
		try {
			// Any exception from the telephony call is logged, and the initial "" is returned.
			imsi = telephonyManager.getSubscriberId();
		} catch (Exception e) {
			PushLog.warnWithThrowable(TAG, "", e);
		}
		return imsi;
	}
	
	/**
	 * 获取IMEI
	 * 
	 * @return
	 */
	public String getImei(){
		String imei = "";
		try {
			imei = telephonyManager.getDeviceId();
		} catch (Exception e) {
			PushLog.warnWithThrowable(TAG, "", e);
		}
		return imei;
	}

	/**
	 * 获取机器型号
	 * 
	 * @return
	 */
	public String getModel() {
		return getBuildProperty("MODEL");
	}
	
	/**
	 * 获取系统版本
	 */
	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public String getManufacturer() {
		return getBuildProperty("MANUFACTURER");
	}
	
	/**
	 * 获取网络类型
	 * @return
	 */
	public String getNetworkType(){
		// Returns "wifi" unconditionally, without checking the connection.
		return "wifi";
	}
	
	public String getMacAddress(){
		String macAddress = "";
		try {
			// A missing service or connection info throws here, is logged, and yields "".
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			macAddress = info.getMacAddress();
		} catch (Exception e) {
			PushLog.error(TAG, "getMacAddress error");
			macAddress = "";
		}
		return macAddress;
	}
}
