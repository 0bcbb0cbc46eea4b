package com.iflytek.pushclient.connection;

/**
 * Connection settings: host, port and token.
 */
public class ConnectionConfiguration {

	/**
	 * TAG
	 */
	private final String tag = "ConnectionConfiguration";


	/**
	 * host
	 */
    private String host;
    
    /**
     * port
     */
    private int port;
    
    /**
     * serviceName
     */
    private String serviceName;

    /**
     * token
     */
    private String token;

    /**
     * Creates a new connection configuartion.
     * 
     * @param host host
     * @param port port
     */
    public ConnectionConfiguration(String host,int port) {
    	// serviceName is always null through this constructor. The token is not set here and stays
    	// null until setToken.
    	applyConfig(host,port,null);
    }
    
    /**
     * 应用配置
     * @param host host
     * @param port port
     * @param serviceName serviceName
     */
    private void applyConfig(String host,int port, String serviceName) {
    	this.host = host;
        this.port = port;
        this.serviceName = serviceName;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * Stored as given; null or empty is accepted.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }
}
