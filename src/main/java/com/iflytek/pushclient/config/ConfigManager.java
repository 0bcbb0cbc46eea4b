/*
 * Loads the push SDK settings once from the pushconfig.xml asset into a PushConfig and shares them
 * through a lazily created singleton. The constructor reads the asset. An empty or missing file
 * produces a built-in default config. Otherwise parseConfig fills server URLs, the push interval
 * and client params from the first matching XML node of each kind. Callers need getInstance with a
 * Context before peekInstance returns anything but null.
 */
package com.iflytek.pushclient.config;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.pushclient.util.FileUtils;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.xml.XmlElement;
import com.iflytek.pushclient.util.xml.XmlParser;

import java.util.List;

/**
 * 配置信息管理类,从pushconfig.xml文件中读取服务器地址、推送间隔及客户端参数,
 * 其他地方通过该类获取配置信息
 * 
 */
public class ConfigManager {

	private final String TAG = "ConfigManager";

	private final String CONFIG_FILE = "pushconfig.xml";

	private final String KEY_URL_LIST = "url_list";

	private final String KEY_TOKEN_SERVER = "token_server";

	private final String KEY_CLIENT_SERVER = "client_server";

	private final String KEY_PAYLOAD_SERVER = "payload_server";

	private final String KEY_TAG_SERVER="tag_server";

	private final String KEY_DNS_SERVER = "dns_server";
	
	private final String KEY_PUSH_PARAMS = "push_params";

	private final String KEY_PUSH_INTERVAL = "push_interval";

	private final String KEY_CLIENT_PARAMS = "client_params";

	private final String KEY_VERSION = "version";

	private final String KEY_DAEMON = "daemon";

	private Context context;

	private PushConfig config;

	private static volatile ConfigManager instance;

	/**
	 * Only the Context from the first getInstance call is kept, and the config is loaded right
	 * away.
	 */
	private ConfigManager(Context context) {
		this.context = context;
		loadConfig();
	}

	private void loadConfig() {
		String content = FileUtils.readFromAssets(context, CONFIG_FILE);

		if (TextUtils.isEmpty(content)) {
			this.config = defaultConfig();
			PushLog.warn(TAG, "initConfig | read from assets: " + CONFIG_FILE
					+ "---> is empty");
		} else {
			this.config = parseConfig(content);
		}
	}

	private PushConfig defaultConfig() {

		PushConfig.ServerConfig serverConfig = new PushConfig.ServerConfig(
				"http://server.example/login.do",
				"http://server.example/app.do",
				"http://server.example/pushnode.do",
				"http://server.example/v1/tags/sdk/tags.do");

		// 默认的推送间隔，十分钟
		PushConfig.PushIntervalConfig intervalConfig = new PushConfig.PushIntervalConfig();
		// 1000 * 60 * 10 = 600000 ms, ten minutes.
		intervalConfig.setInterval(1000 * 60 * 10);

		PushConfig.ClientParams clientParams = new PushConfig.ClientParams();
		clientParams.setVersion("1.0");

		return new PushConfig(serverConfig, intervalConfig, clientParams);
	}

	private PushConfig parseConfig(String xml) {

		if (TextUtils.isEmpty(xml)) {
			return defaultConfig();
		}

		// The default config is used only when the text is empty. A file that exists but lacks a
		// node leaves that setting at the class defaults: null URLs, interval 0, null version,
		// daemon 0.
		XmlElement root = XmlParser.parse(xml).getRoot();
		// 解析服务器地址
		PushConfig.ServerConfig serverConfig = new PushConfig.ServerConfig();

		List<XmlElement> urlList = root.getSubElements(KEY_URL_LIST);
		// 如果url节点存在
		if (null != urlList && !urlList.isEmpty()) {
			// When a node repeats, only the first occurrence is read.
			XmlElement urlElement = urlList.get(0);

			// 设置token服务地址
			List<XmlElement> tokenList = urlElement.getSubElements(KEY_TOKEN_SERVER);
			if (null != tokenList && !tokenList.isEmpty()) {
				serverConfig.setTokenServer(tokenList.get(0).getValue());
			}

			// 设置client服务地址
			List<XmlElement> clientList = urlElement.getSubElements(KEY_CLIENT_SERVER);
			if (null != clientList && !clientList.isEmpty()) {
				serverConfig.setClientServer(clientList.get(0).getValue());
			}

			// 设置payload服务地址
			List<XmlElement> payloadList = urlElement.getSubElements(KEY_PAYLOAD_SERVER);
			if (null != payloadList && !payloadList.isEmpty()) {
				serverConfig.setPayloadServer(payloadList.get(0).getValue());
			}

			// 设置tag服务地址
			List<XmlElement> tagList = urlElement.getSubElements(KEY_TAG_SERVER);
			if(null!=tagList && !tagList.isEmpty()){
				serverConfig.setTagServer(tagList.get(0).getValue());
			}

			// 设置HTTP DNS服务地址，未配置时用默认地址
			List<XmlElement> dnsList = urlElement.getSubElements(KEY_DNS_SERVER);
			if (null != dnsList && !dnsList.isEmpty()) {
				serverConfig.setDnsServer(dnsList.get(0).getValue());
			}
		}

		// 解析推送时间间隔
		PushConfig.PushIntervalConfig intervalConfig = new PushConfig.PushIntervalConfig();

		List<XmlElement> pushList = root.getSubElements(KEY_PUSH_PARAMS);
		// 如果节点存在
		if (null != pushList && !pushList.isEmpty()) {
			XmlElement pushElement = pushList.get(0);

			if (null != pushElement.getSubElements(KEY_PUSH_INTERVAL)
					&& !pushElement.getSubElements(KEY_PUSH_INTERVAL).isEmpty()) {

				String sInterval = pushElement.getSubElements(
						KEY_PUSH_INTERVAL).get(0).getValue();
				try {
					// A value that is not an integer, such as "10m", is logged and the interval
					// stays 0.
					intervalConfig.setInterval(Integer.valueOf(sInterval));
				} catch (Exception e) {
					PushLog.warnWithThrowable(TAG, "", e);
				}
			}
		}

		// 解析SDK参数
		PushConfig.ClientParams clientParams = new PushConfig.ClientParams();

		List<XmlElement> clientList = root.getSubElements(KEY_CLIENT_PARAMS);
		// 如果节点存在
		if (null != clientList && !clientList.isEmpty()) {
			XmlElement clientElement = clientList.get(0);

			// 设置版本信息
			if (null != clientElement.getSubElements(KEY_VERSION)
					&& !clientElement.getSubElements(KEY_VERSION).isEmpty()) {
				clientParams.setVersion(clientElement.getSubElements(
						KEY_VERSION).get(0).getValue());
			}

			// 设置是否以Daemon方式启动
			if (null != clientElement.getSubElements(KEY_DAEMON)
					&& !clientElement.getSubElements(KEY_DAEMON).isEmpty()) {

				String sDaemon = clientElement.getSubElements(
						KEY_DAEMON).get(0).getValue();
				try {
					// Only 1 turns daemon mode on in ClientParams.isDaemon; a value that is not an
					// integer is logged and left at 0.
					clientParams.setDaemon(Integer.valueOf(sDaemon));
				} catch (Exception e) {
					PushLog.warnWithThrowable(TAG, "parserConfig daemon error", e);
				}
			}
		}

		return new PushConfig(serverConfig, intervalConfig, clientParams);
	}

	public static ConfigManager getInstance(Context ctx) {
		// The field is volatile and checked again inside the lock, so concurrent first calls build
		// only one instance. Later calls ignore ctx.
		if (null == instance) {
			synchronized (ConfigManager.class) {
				if (null == instance) {
					instance = new ConfigManager(ctx);
				}
			}
		}
		return instance;
	}
	/**
	 * Returns null until getInstance has run once.
	 */
	public static ConfigManager peekInstance(){
		return instance;
	}

	/**
	 * 获取配置信息
	 * 
	 * @return
	 */
	public PushConfig getConfig() {
		return config;
	}
}
