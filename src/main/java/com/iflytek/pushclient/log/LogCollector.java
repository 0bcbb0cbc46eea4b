/*
 * Builds JSON log records for push events (receipt, click, ack, app lookup failure, errors and
 * generic events) and hands them to FlowerCollector under the "xpush" type, asking for an
 * immediate send while Wi-Fi is up. init stores the device id and app id in static fields, sets
 * collector parameters and registers a receiver that keeps wifiConnected in step with connectivity
 * broadcasts, so it must run before the other methods. Most records carry a session id from
 * buildSessionId, which reads those static ids; until init has stored a device id it returns null,
 * and logAppNotFound, logError, logEvent and logAckMsg then drop their record.
 */
package com.iflytek.pushclient.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.iflytek.pushclient.util.PushLog;
import com.iflytek.sunflower.FlowerCollector;

import java.util.HashMap;

import org.json.JSONObject;

public class LogCollector {
	
	private static Context context;
	private static String did = "";
	private static String appId = "";
	/**
	 * False until a connectivity broadcast reports an available Wi-Fi network; decides whether the
	 * log methods pass send=true.
	 */
	private static boolean wifiConnected = false;
	private static ConnectivityManager connectivityManager;
	private static NetworkInfo networkInfo;
	
	/**
	 * The stored did and appid are what buildSessionId and logAckMsg read later; sdkver and mac
	 * only go to collector parameters and the log line.
	 */
	public static void init(Context context, String did, String sdkver, String appid,String mac) {
		LogCollector.context = context;
		LogCollector.did = did;
		LogCollector.appId = appid;
		FlowerCollector.setDebugMode(true);
		FlowerCollector.setParameter("innerlog", "true");
		PushLog.warn("LogCollecter", "logInit | did:" + did + " sdkver:" + sdkver + " appId:" + appid + " mac:" + mac);
		FlowerCollector.setParameter("pushver", sdkver);
		FlowerCollector.setParameter("deviceid", did);
		FlowerCollector.setParameter("caller.appid", appid);
		FlowerCollector.setParameter("net.mac", mac);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(connectivityReceiver, intentFilter);
	}
	
	private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Uses the context stored by init, not the one passed to onReceive.
				connectivityManager = (ConnectivityManager) LogCollector.context.getSystemService(Context.CONNECTIVITY_SERVICE);
				networkInfo = connectivityManager.getActiveNetworkInfo();
				// Any network other than an available Wi-Fi one, including no active network at
				// all, clears wifiConnected.
				if (networkInfo != null && networkInfo.isAvailable()) {
					int type = networkInfo.getType();
					if (type == ConnectivityManager.TYPE_WIFI) {
						wifiConnected = true;
						PushLog.warn("LogCollecter", "onReceive | net_type=wifi ");
					} else {
						PushLog.warn("LogCollecter", "onReceive | net_type!=wifi ");
						wifiConnected = false;
					}
				} else {
					PushLog.warn("LogCollecter", "onReceive | net_type!=wifi ");
					wifiConnected = false;
				}

			}
		}

	};
	
	public static void uploadLog(Context context) {
		HashMap<String, String> extra = new HashMap<String, String>();
		extra.put("send", "true");
		// Passes no record body, only the send flag.
		FlowerCollector.onLog(context, null, "xpush", extra);
	}
	
	public static void logRecvMsg(Context context,String mid, String sid, String msgType, long rcv_time, String appid) {
		try {
			PushLog.warn("LogCollecter", "logRecvMsg | mid:" + mid + " sid:" + sid + " msgType:" + msgType + " rcvTime:" + rcv_time + "appid:" + appid);
			JSONObject jObject = new JSONObject();
			jObject.putOpt("logType", "pushlog");
			jObject.putOpt("mid", mid);
			jObject.putOpt("msgType", msgType);
			// Milliseconds become whole seconds by integer division, e.g. 1500000000999 becomes
			// 1500000000.
			jObject.putOpt("rcvTime",rcv_time/1000);
			jObject.putOpt("appid", appid);
			jObject.putOpt("sid", sid);
			// On Wi-Fi the record asks for an immediate send; otherwise the extra map is null.
			if (wifiConnected) {
				HashMap<String, String> extra = new HashMap<String, String>();
				extra.put("send", "true");
				FlowerCollector.onLog(context, jObject, "xpush", extra);
			} else {
				FlowerCollector.onLog(context, jObject, "xpush", null);
			}
		} catch (Exception e) {
			PushLog.errorWithThrowable("LogCollecter", "logRecvMsg error", e);
		}
	}
	
	public static void logClickMsg(Context context,String mid,String actType,long rcv_time,long act_time,String appid) {
		try
		{
			PushLog.warn("LogCollecter", "logClickMsg | mid:" + mid + " actType:" + actType + " rcvTime:" + rcv_time +" actTime:" + act_time + "appid:" + appid);
			JSONObject jObject = new JSONObject();
			jObject.putOpt("logType", "actlog");
			jObject.putOpt("mid", mid);
			// JSONObject.putOpt skips a null value, so before init this record goes out without a
			// sid instead of being dropped.
			jObject.putOpt("sid",buildSessionId());
			jObject.putOpt("actType", actType);
			jObject.putOpt("actTime",act_time/1000);
			jObject.putOpt("rcvTime",rcv_time/1000);
			jObject.putOpt("appid", appid);
			if(wifiConnected) 
			{
				HashMap<String, String> extra = new HashMap<String, String>();
				extra.put("send", "true");
				FlowerCollector.onLog(context, jObject, "xpush", extra);
			}
			else
			{
				FlowerCollector.onLog(context, jObject, "xpush", null);
			}
		}
		catch (Exception e)
		{
			PushLog.errorWithThrowable("LogCollecter", "logRecvMsg error", e);
		}
	}
	
	public static void logAppNotFound(Context context,String err_dtl,String mid, String appid, String did,long time) {
		try {
			PushLog.warn("LogCollecter", "logAppNotFound | errno:2001 errDtl:" + err_dtl + " mid:" + mid + " appId:" + appid + " did:" + did + " time:" + time);
			String sessid = buildSessionId();
			// A null or empty session id means no usable device id was stored or the id could not
			// be built, and the record is dropped.
			if(!TextUtils.isEmpty(sessid)) 
			{
				JSONObject jObject = new JSONObject();
				jObject.putOpt("logType", "errlog");
				// The error number is fixed at 2001 as a string, while logError puts its errno as
				// a number.
				jObject.putOpt("errno","2001");
				jObject.putOpt("err_dtl",err_dtl);
				jObject.putOpt("mid",mid);
				jObject.putOpt("appid",appid);
				jObject.putOpt("did", did);
				jObject.putOpt("sid", sessid);
				jObject.putOpt("errTime",time/1000);
				if (wifiConnected) {
					HashMap<String, String> extra = new HashMap<String, String>();
					extra.put("send", "true");
					FlowerCollector.onLog(context, jObject, "xpush", extra);
				} else {
					FlowerCollector.onLog(context, jObject, "xpush", null);
				}
			}
		} catch (Exception e) {
			PushLog.errorWithThrowable("LogCollecter", "logAppNotFound error", e);
		}
	}
	
	public static void logError(Context context,int errno,String err_dtl,String sip,long time) {
		try{
			PushLog.warn("LogCollecter", "logError | errno:" + errno + " errDtl:" + err_dtl + " sip:" + sip + " time:" + time);
			String sessid = buildSessionId();
			if(!TextUtils.isEmpty(sessid)) 
			{
				JSONObject jObject = new JSONObject();
				jObject.putOpt("logType", "errlog");
				jObject.putOpt("errno",errno);
				jObject.putOpt("err_dtl",err_dtl);
				jObject.putOpt("sip",sip);
				jObject.putOpt("sid", sessid);
				jObject.putOpt("errTime",time/1000);
				if (wifiConnected) {
					HashMap<String, String> extra = new HashMap<String, String>();
					extra.put("send", "true");
					FlowerCollector.onLog(context, jObject, "xpush", extra);
				} else {
					FlowerCollector.onLog(context, jObject, "xpush", null);
				}
			}
		}
		catch (Exception e)
		{
			PushLog.errorWithThrowable("LogCollecter", "logError error", e);
		}
	
	}
	
	public static void logEvent(Context context,String event,long ev_time,boolean send,String appid,String appver) {
		try{
			PushLog.warn("LogCollecter", "logEvent | event:" + event + " event:" + event + " send:" + send +"appid:" + appid);
			String sessid = buildSessionId();
			if(!TextUtils.isEmpty(sessid)) 
			{
				JSONObject jObject = new JSONObject();
				jObject.putOpt("logType", "evlog");
				jObject.putOpt("event", event);
				jObject.putOpt("evTime",ev_time/1000);
				jObject.putOpt("appid", appid);
				jObject.putOpt("appver", appver);
				jObject.putOpt("sid", sessid);
				HashMap<String, String> extra = new HashMap<String, String>();
				// Wi-Fi forces send=true; otherwise the caller's send flag decides, and unlike the
				// other methods the extra map is never null here.
				if (wifiConnected) {
					extra.put("send", "true");
				} else {
					extra.put("send", String.valueOf(send));
				}
				FlowerCollector.onLog(context, jObject, "xpush", extra);
			}
		}
		catch (Exception e)
		{
			PushLog.errorWithThrowable("LogCollecter", "logEvent", e);
		}
	}
	
	public static void logAckMsg(Context context, String mid,String msgType,long time,String appid) {
		try {
			PushLog.warn("LogCollecter", "logAckMsg | mid:" + mid + " msgType:" + msgType + " rcvTime:" + time + "appid:" + appid);
			String sessid = buildSessionId();
			if(!TextUtils.isEmpty(sessid)) 
			{
				JSONObject jObject = new JSONObject();
				jObject.putOpt("logType", "acklog");
				jObject.putOpt("mid", mid);
				jObject.putOpt("msgType",msgType);
				jObject.putOpt("acktime",time/1000);
				jObject.putOpt("appid", appid);
				jObject.putOpt("sid", sessid);
				// Unlike the other records, the ack record also carries the did stored by init.
				jObject.putOpt("did",did);
				if (wifiConnected) 
				{
					HashMap<String, String> extra = new HashMap<String, String>();
					extra.put("send", "true");
					FlowerCollector.onLog(context, jObject, "xpush", extra);
				} 
				else 
				{
					FlowerCollector.onLog(context, jObject, "xpush", null);
				}
			}
			
		} catch (Exception e) {
			PushLog.errorWithThrowable("LogCollecter", "logAckMsg", e);
		}
	}
	
	/**
	 * 生成会话id：xpc + appid + "@hf" + did片段 + 时间戳 + 固定串 + did片段
	 */
	private static String buildSessionId() 
	{
		// Stays empty if any step below throws, such as a device id whose tail is not a decimal
		// number; callers that check for an empty id then drop their record.
		String sid = "";
		try 
		{
			String xpc = "xpc";
			long secTime = System.currentTimeMillis();
			// The seconds count is reduced by a fixed constant and written as hex, left-padded
			// with zeros to 8 digits, e.g. a reduced value of 255 gives 000000ff.
			long ekTime = secTime / 1000;
			ekTime -= 1285862400;
			String timeStamp = Long.toHexString(ekTime);
			while (timeStamp.length() < 8) 
			{
				timeStamp = "0" + timeStamp;
			}

			String commonStr = "460d";
			String callid = appId;
			String devid = did;
			// Before init the device id is empty and the method returns null rather than the empty
			// string.
			if (TextUtils.isEmpty(devid)) 
			{
				PushLog.warnTrace("LogCollecter", "did is null,init first");
				return null;
			}
			// The first character of the device id is dropped and the rest parsed as a decimal
			// long, then rewritten in hex; e.g. a did of x1234567890 gives 499602d2.
			long didVal = Long.parseLong(devid.substring(1));
			devid = Long.toHexString(didVal);
			
			String regionStr = "hf";
			String modelStr = "";
			String addrStr = "";
			String verStr = "";
			String headStr = "";
			// Hex digits 2 to 5 become addrStr and digits 6 to 7 modelStr, zero-filled when the
			// hex is too short: 499602d2 gives 9602 and d2, while a 5-digit hex gives 0000 and 00.
			if (devid.length() >= 2) 
			{
				headStr = devid.substring(0, 2);
				if (devid.length() >= 6) 
				{
					addrStr = devid.substring(2, 6);
					if (devid.length() >= 8) 
					{
						modelStr = devid.substring(6, 8);
					} 
					else 
					{
						modelStr = "00";
					}
				} 
				else 
				{
					addrStr = "0000";
					modelStr = "00";
				}
			} 
			else 
			{
				headStr = "00";
				addrStr = "0000";
				modelStr = "00";
			}
			// The result is xpc, the app id, @hf, addrStr, the 8-digit timestamp, 460d and
			// modelStr; with app id A, addrStr 9602, timestamp 000000ff and modelStr d2 it is
			// xpcA@hf9602000000ff460dd2.
			StringBuffer reqid = new StringBuffer();
			reqid.append(xpc);
			reqid.append(callid);
			reqid.append("@");
			reqid.append(regionStr);
			reqid.append(addrStr);
			reqid.append(timeStamp);
			reqid.append(commonStr);
			reqid.append(modelStr);

			sid = reqid.toString();
			
		} 
		catch (Exception e)
		{
			PushLog.errorWithThrowable("LogCollecter", "logEvent", e);
		}
		return sid;
	}
	
}
