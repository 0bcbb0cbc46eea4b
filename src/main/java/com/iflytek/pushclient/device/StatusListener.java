package com.iflytek.pushclient.device;

/**
 * 用于监听SDK的运行状态
 */
public interface StatusListener {
	public void onResult(int status, String service, String api, String result, boolean ret);
	
	public void onStatus(String service, String type, String status);
}
