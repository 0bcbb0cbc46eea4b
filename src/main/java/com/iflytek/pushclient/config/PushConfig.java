/*
 * Plain holder for the three config groups that ConfigManager builds. It covers the service URLs,
 * the push interval and client parameters such as version and daemon mode. The nested classes are
 * mutable beans, so ConfigManager creates them, fills them through setters and then wraps them in
 * a PushConfig.
 */
package com.iflytek.pushclient.config;

/**
 * 应用配置信息
 */
public class PushConfig {

	/**
	 * 服务地址配置
	 */
	private ServerConfig serverConfig;

	/**
	 * 消息推送频率配置
	 */
	private PushIntervalConfig intervalConfig;

	/**
	 * 客户端配置参数
	 */
	private ClientParams clientParams;

	/**
	 * Every group is created empty, so the getters never return null for a config built this way.
	 */
	public PushConfig() {
		this.serverConfig = new ServerConfig();
		this.intervalConfig = new PushIntervalConfig();
		this.clientParams = new ClientParams();
	}

	public PushConfig(ServerConfig serverConfig,
			PushIntervalConfig intervalConfig, ClientParams clientParams) {
		this.serverConfig = serverConfig;
		this.intervalConfig = intervalConfig;
		this.clientParams = clientParams;
	}

	public ServerConfig getServerConfig() {
		return serverConfig;
	}

	public PushIntervalConfig getIntervalConfig() {
		return intervalConfig;
	}

	public ClientParams getClientParams() {
		return clientParams;
	}

	/**
	 * 服务地址配置
	 */
	public static class ServerConfig {

		/**
		 * token服务地址
		 */
		private String tokenServer;

		/**
		 * client服务地址
		 */
		private String clientServer;
		
		/**
		 * payload服务地址
		 */
		private String payloadServer;
		
		/**
		 * tag服务地址
		 */
		private String tagServer;

		/**
		 * HTTP DNS解析服务地址
		 */
		private String dnsServer = "http://resolver.example/sip/resolver";

		public ServerConfig() {

		}

		public ServerConfig(String tokenServer, String clientServer, String payloadServer, String tagServer) {
			this.tokenServer = tokenServer;
			this.clientServer = clientServer;
			this.payloadServer = payloadServer;
			this.tagServer = tagServer;
		}

		public String getTokenServer() {
			return tokenServer;
		}

		public void setTokenServer(String tokenServer) {
			this.tokenServer = tokenServer;
		}

		public String getClientServer() {
			return clientServer;
		}

		public void setClientServer(String clientServer) {
			this.clientServer = clientServer;
		}

		public String getPayloadServer() {
			return payloadServer;
		}

		public void setPayloadServer(String payloadServer) {
			this.payloadServer = payloadServer;
		}

		public String getTagServer() {
			return tagServer;
		}
		public void setTagServer(String tagServer){
			this.tagServer=tagServer;
		}

		public String getDnsServer() {
			return dnsServer;
		}

		public void setDnsServer(String dnsServer) {
			this.dnsServer = dnsServer;
		}
	}

	/**
	 * 推送频率配置
	 */
	public static class PushIntervalConfig {

		/**
		 * 推送间隔
		 */
		private int interval;

		public int getInterval() {
			return interval;
		}

		public void setInterval(int interval) {
			this.interval = interval;
		}
	}

	/**
	 * 客户端配置
	 */
	public static class ClientParams {

		private String version;

		/**
		 * 是否是Daemon模式启动客户端
		 */
		private int daemon;

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public void setDaemon(int daemon) {
			this.daemon = daemon;
		}

		/**
		 * Only the value 1 means daemon mode; 0, 2 or any other number returns false.
		 */
		public boolean isDaemon() {
			boolean runDaemon = false;

			if (daemon == 1) {
				runDaemon = true;
			}

			return runDaemon;
		}
	}
}
