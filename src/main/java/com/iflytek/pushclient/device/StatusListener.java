/*
 * Callback for app binding results: failure details with the force flag, or the bound device id.
 */
package com.iflytek.pushclient.device;

/**
 * 用于监听应用绑定的结果
 */
public interface StatusListener {
	public void onBindFailed(int errorCode, String errorMessage, String pkgName, String appId, boolean forceBind);
	
	public void onBindSuccess(String pkgName, String appId, String did);
}
