/*
 * Single-method callback told which package and app id were unbound.
 */
package com.iflytek.pushclient.device;

/**
 * 解绑结果回调
 */
public interface DidCallback {

	void onUnbindSuccess(String pkgName, String appId);
}
