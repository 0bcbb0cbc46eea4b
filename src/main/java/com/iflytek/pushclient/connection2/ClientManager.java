/*
 * Keeps the record of bound apps as one JSON array in preferences, and binds apps by posting a
 * signed JSON request over HTTP. Every read rebuilds a fresh map keyed by appId from the stored
 * string. Every change loads that map, edits it and writes the whole collection back, so edits to
 * a map returned to a caller are not kept unless saved. A successful bind stores the client before
 * the listener is told. Signing sorts the request keys, joins them as key=value and digests the
 * result together with the method, host, path and key.
 */
package com.iflytek.pushclient.connection2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.iflytek.pushclient.client.ClientItem;
import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.http.HttpUtil;
import com.iflytek.pushclient.device.StatusListener;
import com.iflytek.pushclient.device.DidCallback;
import com.iflytek.pushclient.error.HttpException;
import com.iflytek.pushclient.log.LogCollector;
import com.iflytek.pushclient.util.PreferenceStore;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.PushUtility;
import com.iflytek.pushclient.util.StringUtils;
import com.iflytek.pushclient.util.TaskPool;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 绑定管理 <br/>
 */
public final class ClientManager {

	private final String tag = "ClientManager";

	private Context context;
	private PreferenceStore preferences;
	/**
	 * Double-checked locking relies on volatile here; the context of whichever call first builds
	 * the instance is the one kept.
	 */
	private static volatile ClientManager instance;
	private final String bindCmd = "bind";
	private final String unbindCmd = "unbind";

	public static ClientManager getInstance(Context context) {
		if (instance == null) {
			synchronized (ClientManager.class) {
				if (instance == null) {
					instance = new ClientManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Has to be set before any bind, because it is both the POST target and the source of the host
	 * and path that are signed.
	 */
	private String url;

	public void setUrl(String url) {
		this.url = url;
	}

	public ClientManager(Context context) {
		this.context = context;
		initPreferences();
	}

	private void initPreferences() {
		preferences = PreferenceStore.getInstance();
		if (preferences == null) {
			preferences = PreferenceStore.getInstance(context);
		}
	}

	// 从preferences 票卡clients ，并封装成map ，map的key是appid
	private Map<String, ClientItem> loadClients() {
		Map<String, ClientItem> clients = new HashMap<String, ClientItem>();

		// A missing or empty string only logs here; the empty map returned below then stands for
		// no bound apps.
		String readClients = preferences
				.getString("com.iflytek.pushclient.clients");
		if (StringUtils.isEmpty(readClients)) {
			PushLog.warn(tag, "readClients is:" + readClients);
		}

		List<ClientItem> items = ClientItem.parseList(readClients);

		if (items == null || items.isEmpty()) {
			return clients;
		}
		for (ClientItem item : items) {
			// If two stored items share an appId, the one later in the list replaces the earlier
			// one.
			clients.put(item.getAppId(), item);
		}

		Set<String> keySet = clients.keySet();
		for(String appid : keySet)
		{
			System.out.println("appid= "+appid+" and    packagename= "+clients.get(appid));
		}
		
		return clients;
	}

	public Map<String, ClientItem> getClients() {
		return loadClients();
	}

	// 在线程池中异步调用requestBind
	public void bindAsync(final String pkgName, final String appId,
			final String did, final StatusListener listener,
			final boolean isRebind) {

		TaskPool.executor.execute(new Runnable() {

			@Override
			public void run() {
				requestBind(bindCmd, pkgName, appId, did, listener, isRebind);
			}
		});
	}

	public void removeClient(final String pkgName, final String appId,
			final String did, final DidCallback listener) {
		// The lookup uses only the package name; appId serves just for the log event, and the
		// unbind deletes by the stored item's own appId.
		ClientItem item = findClientItem(pkgName);
		if (item == null) {
			return;
		}
		notifyUnbindResult(0, item, listener);

		LogCollector.logEvent(context, "Remove", System.currentTimeMillis(),
				false, appId, "");
	}

	public ClientItem getClientItem(String appid) {
		if (TextUtils.isEmpty(appid)) {
			return null;
		}

		Map<String, ClientItem> clients = loadClients();
		
		 ClientItem item = clients.get(appid);
	    if(item== null ){
	    	return null;
	    	
	    }else{
	    	
	    	 return item;
	    }
		
		
	}

	
	/**
	 * Returns "" for an empty appid but null for an appid that is not bound.
	 */
	public String getClientName(String appid) {

		if (TextUtils.isEmpty(appid)) {
			return "";
		}

		Map<String, ClientItem> clients = loadClients();
		
		 ClientItem item= clients.get(appid);
		 if(item== null){
			 
			 return null;
		 }else
			 
			 return item.getPkgName();
	}

	// 判断是否已经绑到push了
	public boolean isBound(String pkgName, String appId) {
		Map<String, ClientItem> clients = loadClients();
		boolean isBound = false;
		// A non-empty appId decides on its own; the package name is compared only when the appId
		// is empty.
		if (!TextUtils.isEmpty(appId)) {
			isBound = clients.containsKey(appId);
		} else {
			if (TextUtils.isEmpty(pkgName) && clients.isEmpty()) {
				isBound = false;
			} else {
				for (ClientItem item : clients.values()) {
					if (StringUtils.isEqual(item.getPkgName(), pkgName)) {
						isBound = true;
						break;
					}
				}
			}
		}
		return isBound;
	}
	
	

	public synchronized int requestBind(String cmd, String pkgName,
			String appId, String did, StatusListener listener, boolean isRebind) {
		PushLog.warn(tag, "requestBind |  url = " + url);

		// Unless this is a rebind, an app already stored skips the HTTP call: success is reported
		// with code 0, and addClientItem leaves the existing record as it is.
		if (!isRebind) {
			boolean isBound = isBound(pkgName, appId);
			if (isBound) {
				PushLog.warn(tag, "requestBind  | " + pkgName + " has bind");
				notifyBindSuccess(0, cmd, pkgName, appId, did, listener);
				return 0;
			}
		}

		String requestData = "";
		JSONObject cobj = null;
		try {
			cobj = new JSONObject();
			cobj.putOpt("did", did);
			cobj.putOpt("appid", appId);
			cobj.putOpt("cmd", cmd);
			cobj.putOpt("pkgName", pkgName);
			// If building or signing fails, requestData stays "" and the POST below is still sent.
			requestData = signRequest(url, cobj);

		} catch (Exception e) {
			PushLog.error(tag, "requestBind | to json exception");
		}
		
		
		// Stays -1 when the POST throws, so the caller gets -1 while the listener gets
		// NETWORK_ERROR.
		int errCode = -1;
		try {
			PushLog.warn(tag, "requestBind | content = " + requestData);
			String response = HttpUtil.post(url, requestData);

			errCode = parseResponse(response);
			// The client is stored before the listener's onBindSuccess runs.
			if (errCode == 0) {
				notifyBindSuccess(errCode, cmd, pkgName, appId, did, listener);
				PackageInfo info = PushUtility.getPackageInfo(context, pkgName);
				String version = "";
				if (info == null) {
					version = "";
				} else {
					version = info.versionName;
				}
			} else {
				notifyBindError(errCode, cmd, pkgName, appId, listener,
						isRebind);
				
				
			}
		} catch (HttpException hexp) {

			PushLog.errorWithThrowable(tag, "requestBind | http exception!",
					hexp);
			notifyBindError(PushConstants.NETWORK_ERROR, cmd, pkgName, appId, listener, isRebind);
			
		}
		
		return errCode;

	}

	// -1: 响应为空 -3:解析异常
	private int parseResponse(String content) {

		PushLog.warn(tag, "parserReponse | response = " + content);
		// Codes: -1 for an empty body, -3 for a body that is not JSON, otherwise the server's ret
		// value.
		if (TextUtils.isEmpty(content)) {
			return  -1;
		}

		try {
			JSONObject json = new JSONObject(content);
			// optInt gives 0 when "ret" is absent, so a JSON body without it counts as success.
			return json.optInt("ret");
		} catch (Exception e) {
			PushLog.errorWithThrowable(tag, "", e);
			return -3;
		}

	}

	private void notifyBindError(int errCode, String cmd, String pkgName,
			String appId, StatusListener listener, boolean isRebind) {
		// Codes are never 0 on the paths that call this, so the zero check only guards a listener
		// being told of a failure with code 0.
		if (errCode != 0 && listener != null) {
			listener.onBindFailed(errCode, "", pkgName, appId, isRebind);
		}
	}

	private void notifyBindSuccess(int errCode, String cmd, String pkgName,
			String appId, String did, StatusListener listener) {
		ClientItem item = new ClientItem(pkgName, appId, did);
		// Runs before the listener, so the listener already sees the app as bound.
		addClientItem(appId, item);
		if (listener != null) {
			listener.onBindSuccess(pkgName, appId, did);
		}
	}


	private void notifyUnbindResult(int errcode, ClientItem item,
			DidCallback listener) {

		if (item == null) {
			return;
		}
		deleteClient(item.getAppId());
		if (listener != null) {
			listener.onUnbindSuccess(item.getPkgName(), item.getAppId());
		}
	}


	private void addClientItem(String appId, ClientItem item) {
		Map<String, ClientItem> clients = loadClients();
		// An appId that is already stored keeps its old item; the package name and did of a new
		// bind do not overwrite it.
		if (clients.containsKey(appId)) {
			PushLog.warn(tag, "addClientItem | appId = " + appId
					+ " has saved");
			return;
		}
		clients.put(appId, item);
		saveClients(clients.values());
	}


	// 保存clients 到preferences
	private void saveClients(Collection<ClientItem> clients) {
		// Null or empty writes "", and the next load reads that as no clients; resetClients clears
		// the store this way.
		if (clients == null || clients.isEmpty()) {
			preferences.putString("com.iflytek.pushclient.clients", "");
			PushLog.warn(tag, "saveClients | clear clients");
			return;
		}
		try {
			JSONArray array = new JSONArray();
			for (ClientItem item : clients) {
				array.put(item.toJson());
			}
			String saveStr = array.toString();

			preferences.putString("com.iflytek.pushclient.clients", saveStr);
		} catch (Exception e) {
			PushLog.errorWithThrowable(tag, "saveClients | error", e);
		}
	}

	/**
	 * Synchronized with requestBind and the setters, so load, remove and save are not interleaved
	 * with their own load-and-save steps.
	 */
	public synchronized void deleteClient(String appId) {
		Map<String, ClientItem> clients = loadClients();
		if (clients == null || clients.isEmpty()) {
			PushLog.warn(tag, "deleteClient | save clients is null");
			return;
		}
		if (!clients.containsKey(appId)) {
			PushLog.warn(tag, "deleteClient | clients doesnot contains " + appId);
			return;
		}
		clients.remove(appId);
		saveClients(clients.values());
	}

	// 查找一个pkgName的绑定信息
	public ClientItem findClientItem(String pkgName) {
		Map<String, ClientItem> clients = loadClients();
		ClientItem result = null;
		// If several appIds share the package name, the first one in HashMap order is returned.
		if (TextUtils.isEmpty(pkgName) && clients.isEmpty()) {
			result = null;
		} else {
			for (ClientItem item : clients.values()) {
				if (StringUtils.isEqual(item.getPkgName(), pkgName)) {
					result = item;
					break;
				}
			}
		}
		return result;
	}

	public void resetClients() {
		PushLog.warn(tag, "reset");
		saveClients(null);
	}

	// 签名的key
	private static final String signKey = "YOUR_SIGN_KEY";
	// 签名的过程
	private static String getSign(String url, String data) throws URISyntaxException {

		String cleanData = data.replace("&", "");

		PushLog.warn("ClientManager", "getSign | data = " + cleanData);
		String verb = "POST";
		String urlStr = url.replace("http://", "");

		URI aURL = new URI(url);
		String host = aURL.getHost();
		String path = aURL.getPath();

		// The key is appended after the sorted data before digesting, so the digest depends on it
		// even though it is never sent.
		String signContent = verb + host + path + data + signKey;
		PushLog.warn("ClientManager", "getSign | signContent = " + verb + host + path + data);
		return StringUtils.digest(signContent);
	}

	/**
	 * On any failure this returns "" rather than throwing, and the "sign" field is added only
	 * after the signature is computed, so the signature never covers itself.
	 */
	static String signRequest(String url, JSONObject request) {
		String result = "";
		try {
			String sign = getSign(url, buildSignContent(request));
			request.putOpt("sign", sign);
			result = request.toString();
		} catch (Exception e) {
			PushLog.warnWithThrowable("ClientManager", "encrypt error", e);
		}
		return result;
	}

	private static String buildSignContent(JSONObject request) {

		if (request == null) {
			return "";
		}
		StringBuffer signSource = new StringBuffer();
		Iterator<String> keys = request.keys();
		List<String> keyAry = new ArrayList<String>();
		while (keys.hasNext()) {
			keyAry.add(keys.next());
		}
		// Keys are sorted as strings, case-sensitively; for did, appid, cmd and pkgName this
		// yields "appid=a1cmd=binddid=d1pkgName=p1" with no separators.
		Collections.sort(keyAry);

		for (String key : keyAry) {
			String value = request.optString(key);
			signSource.append(key).append("=").append(value);
		}
		return signSource.toString();
	}

	public synchronized void setPushTime(String pkgName, String appId, String time, int msgNum) {
		Map<String, ClientItem> clients = getClients();
		if (null != clients) {
			ClientItem item = clients.get(appId);
			if (null != item) {
				
				// When this returns false the alarm is cancelled before the save and set up again
				// only after it, so the new alarm is configured once the updated item is stored.
				boolean unchanged = item.updatePushTimeSets(time);
				// The cache count is saved whether or not the push times changed.
				item.setMsgCacheNum(msgNum);
				
				// 要是不在之中修改 就删除 之前的 setalarm
				if (!unchanged)
					PushTimeAlarmManager.getInstance(context)
							.cancelPushTimeAlarm(appId);
				saveClients(clients.values());
				
				if (!unchanged)
					PushTimeAlarmManager.getInstance(context)
							.configPushTimeAlarmFor(appId);
			} else {
				PushLog.error(tag, "setPushTime | no ClientItem whose appId = "
						+ appId);
			}
		}
	}

	public synchronized void setSilentTime(String pkgName, String appId, String time) {
		Map<String, ClientItem> clients = getClients();
		if (null != clients) {
			ClientItem item = clients.get(appId);
			if (null != item) {
				// Only the stored item changes; no alarms are touched here.
				item.setSlientTime(time);
				saveClients(clients.values());
			} else {
				PushLog.error(tag, "setSlientTime | no ClientItem whose appId = "
						+ appId);
			}
		}
	}

}
