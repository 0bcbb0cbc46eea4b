/*
 * Keeps the push server's host and port, seeded from PreferenceStore at construction and refreshed
 * over HTTP from one configured url. HttpUtil.resolveAddress returns a DNS-style JSON whose
 * dns[0].sip[0].ips list supplies the host, and HttpUtil.get returns a JSON whose addr value
 * supplies the port. Parsed values are written back under the same keys loadCachedAddress reads,
 * so a new instance starts from them. The parsers return 0 on success and a negative code on
 * failure.
 */
package com.iflytek.pushclient.connection;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.pushclient.http.HttpUtil;
import com.iflytek.pushclient.util.PreferenceStore;
import com.iflytek.pushclient.util.PushLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * client payload management
 *
 */

public class AddressResolver {

    private final String TAG = "PayloadManager";

    private String url;
    private String ip;
    /**
     * Stays -1 when no port is cached and no addr response has been parsed yet.
     */
    private int port;

    private PreferenceStore prefs;

    final private String addrKey = "addr";

    private long lastUpdateTime;

    public AddressResolver(String url){
        this.url = url;

        PushLog.warn(TAG, "PayloadManager | url = " + url);
        prefs = PreferenceStore.getInstance();

        loadCachedAddress();
    }

    private void loadCachedAddress(){
        ip = prefs.getString("com.iflytek.pushclient.ip", "");
        port = prefs.getInt("com.iflytek.pushclient.port", -1);
    }

    /**
     * Returns the port parse result, 0 or negative; an exception thrown by either HTTP call
     * becomes -1.
     */
    public int fetchAddress(Context ctx){
        int portRet = -1;

        try {
            PushLog.error(TAG, url);

            String jsonRet = HttpUtil.resolveAddress(url, ctx);
            // IP解析的结果不影响返回值
            parseIpResponse(jsonRet);
            portRet = parsePortResponse(HttpUtil.get(url, null));

        }catch (Exception e){
            PushLog.errorWithThrowable(TAG, "", e);
            portRet = -1;
        }

        return portRet;
    }

    /**
     * Moves the host to the entry after the current one rather than taking the first entry, and
     * both results decide the return value.
     */
    public int fetchMinAddress(Context ctx) {
        int ret;

        try {
            String jsonRet = HttpUtil.resolveAddress(url, ctx);
            int ipRet = switchToNextIp(jsonRet);
            int portRet = parsePortResponse(HttpUtil.get(url, null));
            // Keeps the smaller code, so any failure wins over success: ipRet -5 with portRet 0
            // gives -5, and -1 with -4 gives -4.
            ret = ipRet < portRet ? ipRet : portRet;

        } catch (Exception e) {
            PushLog.errorWithThrowable(TAG, "", e);
            ret = -1;
        }

        return ret;
    }

    /**
     * Uses only the first ip entry and replaces the host only when it differs, persisting the new
     * value before the field changes; -1 for an empty response, -4 on any parse exception.
     */
    private int parseIpResponse(String jsonRet){
        if (TextUtils.isEmpty(jsonRet)){
            return -1;
        }

        try {
            JSONObject json = new JSONObject(jsonRet);
            PushLog.error(TAG, json.toString());
            JSONArray dnsJson = json.getJSONArray("dns");
            if (dnsJson == null) {
                return -2;
            }

            JSONArray sipsJson = dnsJson.getJSONObject(0).getJSONArray("sip");
            if (sipsJson == null) {
                return -2;
            }

            JSONArray ipJson = sipsJson.getJSONObject(0).getJSONArray("ips");
            if (sipsJson == null) {
                return -2;
            }

            // optString gives an empty string when the first entry has no ip key, and that empty
            // value then replaces a non-empty host.
            String readIP = ipJson.getJSONObject(0).optString("ip");
            if (ip != null && readIP != null && !ip.equals(readIP)) {
                PreferenceStore.getInstance().putString("com.iflytek.pushclient.ip", readIP);
                ip = readIP;
            }

            lastUpdateTime = System.currentTimeMillis();
            return 0;
        }catch (Exception e){
            PushLog.errorWithThrowable(TAG, "", e);
            return -4;
        }
    }

    /**
     * With ips [A, B, C]: a current host B becomes C; C returns -5 and stays; a host absent from
     * the list stays unchanged and 0 is still returned.
     */
    private int switchToNextIp(String jsonRet) {
        if (TextUtils.isEmpty(jsonRet)) {
            return -1;
        }

        try {
            JSONObject json = new JSONObject(jsonRet);
            JSONArray dnsJson = json.getJSONArray("dns");
            if (dnsJson == null) {
                return -2;
            }

            JSONArray sipsJson = dnsJson.getJSONObject(0).getJSONArray("sip");
            if (sipsJson == null) {
                return -2;
            }

            JSONArray ipJson = sipsJson.getJSONObject(0).getJSONArray("ips");
            if (sipsJson == null) {
                return -2;
            }

            for (int i = 0; i < ipJson.length(); ++i) {
                if (ipJson.getJSONObject(i).optString("ip").equals(ip)) {
                    if (i + 1 >= ipJson.length()) {
                        return -5;
                    }

                    String newIp = ipJson.getJSONObject(i + 1).optString("ip");
                    if (newIp == null) {
                        return -5;
                    }

                    PreferenceStore.getInstance().putString("com.iflytek.pushclient.ip", newIp);
                    ip = newIp;
                    break;
                }
            }

            lastUpdateTime = System.currentTimeMillis();
            return 0;

        } catch (Exception e) {
            PushLog.errorWithThrowable(TAG, "", e);
            return -4;
        }
    }

    /**
     * Reads only the port: the part before the colon is ignored and the ip field is left alone.
     * Returns -2 for a missing or empty addr, -3 unless the split gives exactly two parts, and -4
     * for bad JSON or a non-numeric port.
     */
    private int parsePortResponse(String jsonRet){
        if (TextUtils.isEmpty(jsonRet)) {
            return -1;
        }

        try {
            JSONObject json = new JSONObject(jsonRet);

            String addrValue = json.optString(addrKey); //netIPInfo: {"addr":"203.0.113.4:888"}
            if (TextUtils.isEmpty(addrValue)) {
                return -2;
            }

            // An address with more than one colon, such as an IPv6 literal, is rejected here with
            // -3.
            String ipStrs[] = addrValue.split(":");
            if (ipStrs == null || ipStrs.length != 2) {
                return -3;
            }

            this.port = Integer.valueOf(ipStrs[1]);

            PushLog.error(TAG, "ip=" + ip + ";  port=" + port);

            PreferenceStore.getInstance().putInt("com.iflytek.pushclient.port", this.port);

            lastUpdateTime = System.currentTimeMillis();
            return 0;

        } catch (Exception e) {
            PushLog.errorWithThrowable(TAG, "", e);
            return -4;
        }
    }

    public String getIp() {
        return this.ip;
    }

    public int getPort(){
        return this.port;
    }
}
