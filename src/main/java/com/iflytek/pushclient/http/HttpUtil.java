/*
 * Sends GET and POST requests through one shared Apache HttpClient and returns the response body
 * as text; it also queries a configured DNS resolver for a host's address. createClient builds
 * that client lazily with HTTP/1.1, 30-second timeouts and the retry policy in retryHandler. Every
 * request method then runs the client with responseHandler, which yields the UTF-8 body for status
 * 200 and null for any other status. get, getWithCharset and post wrap protocol and IO failures in
 * HttpException, while resolveAddress swallows them and returns null. Each call aborts its request
 * afterwards.
 */
package com.iflytek.pushclient.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.pushclient.config.ConfigManager;
import com.iflytek.pushclient.error.HttpException;
import com.iflytek.pushclient.error.ResponseException;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpUtil {

	/**
	 * This client is shared by every caller. createClient creates it once and never replaces it,
	 * so settings that one request makes on its params persist for later requests.
	 */
	private static DefaultHttpClient client = null;

	/**
	 * Allows at most three executions in total. A lost response is always retried and a failed TLS
	 * handshake never is. Other IO errors are retried only for requests that carry no entity, so a
	 * GET that times out is retried while a POST is not.
	 */
	private static HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {
			if (executionCount >= 3) {
				return false;
			}

			if (exception instanceof NoHttpResponseException) {
				return true;
			}

			if (exception instanceof SSLHandshakeException) {

				return false;
			}

			HttpRequest request = (HttpRequest) context.getAttribute("http.request");
			boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);

			if (idempotent) {

				return true;

			}

			return false;
		}
	};

	private static BasicHttpContext httpContext = new BasicHttpContext();

	/**
	 * Gives the body text for status 200 and null otherwise. A non-200 status is logged through
	 * checkStatus and not rethrown, so callers see only a null result.
	 */
	private static ResponseHandler<String> responseHandler = new ResponseHandler() {
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			return parseResponse(response);
		}

		public String parseResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			ResponseReader responseReader = new ResponseReader(response);
			int statusCode = response.getStatusLine().getStatusCode();
			try {
				// For any status except 200, this reads the body into the logged exception, so the
				// entity is consumed before the status test below.
				HttpUtil.checkStatus(statusCode, responseReader);
			} catch (HttpException he) {
				PushLog.warnWithThrowable("HttpUtil", "", he);
			}
			if (statusCode == 200) {
				try {
					return responseReader.getText();
				} catch (ResponseException re) {
					PushLog.warnWithThrowable("HttpUtil", "", re);
					return null;
				}
			}
			return null;
		}
	};

	/**
	 * Joins the code and a fixed description with a colon, so 404 gives "404:The URI requested is
	 * invalid...". An unlisted code such as 418 gives "418:". 304 sets no description and so gives
	 * "304:null".
	 */
	private static String describeStatus(int statusCode) {
		String reason = null;
		switch (statusCode) {
		case 400:
			reason = "The request was invalid.  An accompanying error message will explain why. This is the status code will be returned during rate limiting.";

			break;
		case 401:
			reason = "Authentication credentials were missing or incorrect.";

			break;
		case 403:
			reason = "The request is understood, but it has been refused.  An accompanying error message will explain why.";

			break;
		case 404:
			reason = "The URI requested is invalid or the resource requested, such as a user, does not exists.";

			break;
		case 406:
			reason = "Returned by the Search API when an invalid format is specified in the request.";

			break;
		case 500:
			reason = "Something is broken.  Please post to the group so the Weibo team can investigate.";

			break;
		case 304:
			break;
		case 502:
			reason = "Weibo is down or being upgraded.";

			break;
		case 503:
			reason = "Service Unavailable: The Weibo servers are up, but overloaded with requests. Try again later. The search and trend methods use this to indicate when you are being rate limited.";

			break;
		default:
			reason = "";
		}
		return statusCode + ":" + reason;
	}

	/**
	 * Returns silently for 200. For any other code it throws HttpException carrying the
	 * description, a newline and the response body, with the code attached.
	 */
	private static void checkStatus(int statusCode, ResponseReader responseReader)
			throws HttpException {
		String msg = describeStatus(statusCode) + "\n";
		PushLog.warn("HttpUtil", "statusCode == " + statusCode);
		switch (statusCode) {
		case 200:
			return;
		default:
			String responseBody = responseReader.getText();
			throw new HttpException(msg + responseBody, statusCode);
		}
	}

	public static String get(String url, Map<String, String> params)
			throws HttpException {
		return getWithCharset(url, params, null);
	}
	
	

	// Asks the HTTP DNS resolver for the address of the host in the given url.
	public static String resolveAddress(String url, Context context) {
		System.out.println("ver:1.3");

		String host = url.split("/")[2];
		System.out.println("host:"+host);
		if(TextUtils.isEmpty(host)){
			return null;
		}
		
		DefaultHttpClient httpClient = createClient("utf-8");
		StringBuilder sb = new StringBuilder();
		// request nonce: digits of the current time followed by two random digits
		String srand = new SimpleDateFormat("yyyy-MM-dd    hh:mm:ss").format(new Date())
				.toString().substring(4).replace("-", "").replace(" ", "")
				.replace(":", "");
		// substring(4) drops the four-digit year, and the removals leave ten digits of month, day,
		// 12-hour hour, minute and second. A dot and two random digits, each from 0 to 8, follow.
		srand += ".";
		Random random = new Random();
		for (int i = 0; i < 2; i++) {
			int number = random.nextInt(9);
			srand += number;
		}
		// The resolver URL comes from the server config. The same srand goes into its query and
		// into the signed X-Par header, so the two must match.
		String resolver = ConfigManager.getInstance(context).getConfig().getServerConfig().getDnsServer();
		sb.append(resolver);
		sb.append("?srand=");
		sb.append(srand);
		System.out.println(sb.toString());
		HttpGet httpGet = new HttpGet(sb.toString());
		httpGet.setHeader("Connection", "close");
		httpGet.setHeader("X-Par", buildXPar(context, host, srand));
		httpGet.setHeader("User-Agent", "Dalvik/1.6.0 (Linux; U; Android 7.0;)");
		httpGet.setHeader("Host", resolver.split("/")[2]);
		httpGet.setHeader("Accept-Encoding", "gzip");
		String responseStr = null;
		try {
			// A protocol or IO failure leaves responseStr null, and so does a non-200 reply, so
			// null is the only failure signal callers get.
			responseStr = httpClient.execute(httpGet, responseHandler);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			abortRequest(httpGet, httpClient);
		}
		System.out.println("responseStr:"+responseStr);
		return responseStr;
	}
	
	public static String getWithCharset(String url,
			Map<String, String> params, String charset) throws HttpException {
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		List<NameValuePair> urlParams = toNameValuePairs(params);
		if ((urlParams != null) && (urlParams.size() > 0)) {
			charset = charset == null ? "UTF-8" : charset;
			String paramString = URLEncodedUtils.format(urlParams, charset);

			if (url.indexOf("?") < 0) {
				url = url + "?" + paramString;
			} else {
				url = url + "&" + paramString;
			}
		}

		DefaultHttpClient httpClient = createClient(charset);
		// This is set on the shared client, so it stays on for every later request too.
		httpClient.getParams().setParameter(
				"http.protocol.allow-circular-redirects", Boolean.valueOf(true));
		HttpGet get = new HttpGet(url);
		try {
			return httpClient.execute(get, responseHandler);
		} catch (ClientProtocolException e) {
			throw new HttpException("客户端连接协议错误", e);
		} catch (IOException e) {
			throw new HttpException("IO操作异常", e);
		} finally {
			abortRequest(get, httpClient);
		}
	}

	public static String post(String url, String body) throws HttpException {
		HttpPost post = null;
		DefaultHttpClient httpClient = null;
		try {
			httpClient = createClient("UTF-8");
			httpClient.getParams().setParameter(
					"http.protocol.allow-circular-redirects",
					Boolean.valueOf(true));
			post = new HttpPost(url);
			// The body is sent as a UTF-8 text entity, and a Host header is added from the URL's
			// own host.
			post.setEntity(new StringEntity(new String(body.getBytes(),
					"UTF-8"), "UTF-8"));

			String host = post.getURI().getHost();
			PushLog.warn("HttpUtil", "post | host = " + host);
			post.addHeader("Host", host);
			post.addHeader("Content-Type", "text/html;charset=UTF-8");
			// Returns the body text only for status 200 and null for any other status.
			return httpClient.execute(post, responseHandler);
		} catch (UnsupportedEncodingException e) {
			PushLog.warn("HttpUtil", "post | throw UnsupportedEncodingException!!!");
			throw new HttpException("不支持的编码集", e);
		} catch (ClientProtocolException e) {
			throw new HttpException("客户端连接协议错误", e);
		} catch (IOException e) {
			PushLog.error("HttpUtil", "post | throw IOException!!! & " + e.getCause());
			throw new HttpException("IO操作异常", e);
		} finally {
			abortRequest(post, httpClient);
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one client. The charset matters only
	 * on the first call; later calls return the existing client whatever charset they pass.
	 */
	public static synchronized DefaultHttpClient createClient(String charset) {
		if (client == null) {
			HttpParams params = new BasicHttpParams();

			params.setParameter("http.protocol.version",
					HttpVersion.HTTP_1_1);

			params.setParameter("http.protocol.expect-continue",
					Boolean.valueOf(false));

			params.setParameter(
					"http.protocol.content-charset",
					charset == null ? "UTF-8" : charset);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));

			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
					params, schemeRegistry);

			client = new DefaultHttpClient(manager, params);

			client.setHttpRequestRetryHandler(retryHandler);

			HttpConnectionParams.setConnectionTimeout(params,
					30000);

			HttpConnectionParams.setSoTimeout(params,
					30000);
		}
		return client;
	}

	/**
	 * Only the request is aborted, and a null request is ignored; the client argument is not used.
	 */
	public static void abortRequest(HttpRequestBase request,  HttpClient client) {
		if (request != null)
			request.abort();
	}

	/**
	 * Returns null rather than an empty list for a null or empty map, and callers read that as no
	 * parameters.
	 */
	private static List<NameValuePair> toNameValuePairs(
			Map<String, String> params) {
		if ((params == null) || (params.size() == 0)) {
			return null;
		}

		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			paramList.add(new BasicNameValuePair(param.getKey(),
					param.getValue()));

		}

		return paramList;
	}

	/**
	 * Reads the app key from the application's manifest meta-data, trims it and strips every
	 * single quote, so 'abc' becomes abc. Any failure, including a missing entry, is logged and
	 * yields an empty string.
	 */
	private static String getAppKey(Context mContext) {
		String appKey = "";
		try {
			ApplicationInfo info = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(),
							PackageManager.GET_META_DATA);

			if ((info != null) && (info.metaData != null)) {
				String iflytekAppId = info.metaData.get("IFLYTEK_APPKEY")
						.toString();
				if (!TextUtils.isEmpty(iflytekAppId)) {
					appKey = iflytekAppId.trim();
					if (appKey.contains("'")) {
						appKey = appKey.replace("'", "");
					}
				}
			}
			if (TextUtils.isEmpty(appKey)) {
				Log.e("HttpUtil",
						"Can not find IFLYTEK_APPKEY meta-data from AndroidManifest.xml.");
			}
		} catch (Exception e) {
			Log.e("HttpUtil",
					"Can not find IFLYTEK_APPKEY meta-data from AndroidManifest.xml.",
					e);
		}
		return appKey;
	}

	/**
	 * Both fields stay null when the network state cannot be read or no network is available. They
	 * also stay null when the APN is missing or is not one of those listed below.
	 */
	private static class OperatorInfo {
		String operator = null;
		String networkType = null;
	}

	private static OperatorInfo getOperatorInfo(Context context) {
		String CMCC = "CMCC";
		String CUCC = "CUCC";
		String CTCC = "CTCC";
		String UNKONW = "UNKONW";
		String WIFI = "wifi";
		String CMNET = "cmnet";
		String CMWAP = "cmwap";
		String UNINET = "uninet";
		String UNIWAP = "uniwap";
		String CTNET = "ctnet";
		String CTWAP = "ctwap";
		String NET3 = "3gnet";
		String WAP3 = "3gwap";
		String UNKNOW = "unknow";

		OperatorInfo operatorInfo = new OperatorInfo();

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == cm) {
			return operatorInfo;
		}
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		if ((netinfo == null) || (!netinfo.isAvailable())) {
			return operatorInfo;
		}

		// Wi-Fi is recognised by its type name before any APN check, and its operator is recorded
		// as the UNKONW label.
		if (netinfo.getTypeName().equals("WIFI")) {
			operatorInfo.networkType = WIFI;
			operatorInfo.operator = UNKONW;
			return operatorInfo;
		}

		// On mobile networks, the APN name from getExtraInfo picks both the network type and the
		// operator label, using exact, case-sensitive matches.
		String apn = netinfo.getExtraInfo();
		if (apn == null) {
			return operatorInfo;
		}
		if (apn.equals(WAP3)) {
			operatorInfo.networkType = WAP3;
			operatorInfo.operator = CUCC;
			return operatorInfo;
		}

		if (apn.equals(UNIWAP)) {
			operatorInfo.networkType = UNIWAP;
			operatorInfo.operator = CUCC;
			return operatorInfo;
		}

		if (apn.equals(NET3)) {
			operatorInfo.networkType = NET3;
			operatorInfo.operator = CUCC;
			return operatorInfo;
		}

		if (apn.equals(UNINET)) {
			operatorInfo.networkType = UNINET;
			operatorInfo.operator = CUCC;
			return operatorInfo;
		}

		if (apn.equals(CMNET)) {
			operatorInfo.networkType = CMNET;
			operatorInfo.operator = CMCC;
			return operatorInfo;
		}

		if (apn.equals(CMWAP)) {
			operatorInfo.networkType = CMWAP;
			operatorInfo.operator = CMCC;
			return operatorInfo;
		}

		if (apn.equals(CTNET)) {
			operatorInfo.networkType = CTNET;
			operatorInfo.operator = CTCC;
			return operatorInfo;
		}

		if (apn.equals(CTWAP)) {
			operatorInfo.networkType = CTWAP;
			operatorInfo.operator = CTCC;
		}

		return operatorInfo;
	}
	
	/**
	 * Builds the query-style X-Par value from ver, appid, operator, nettype, cver, svc and host.
	 * It then appends sign, a digest of that string followed directly by srand and the app key. A
	 * missing operator or network type appears as the text null. With app key K on Wi-Fi, the
	 * signed text is "ver=1.3&appid=K&operator=UNKONW&nettype=wifi&cver=1049&svc=xpush&host=h" +
	 * srand + "K".
	 */
	private static String buildXPar(Context context, String host, String srand) {
		String ver="1.3";
		String cver = "1049";
		String appKey = getAppKey(context);
		StringBuilder sb = new StringBuilder();
		sb.append("ver="+ver);
		sb.append("&appid=" + appKey);
		if ((getOperatorInfo(context) != null)) {
			sb.append("&operator=" + getOperatorInfo(context).operator);
			sb.append("&nettype=" + getOperatorInfo(context).networkType);
		}
		sb.append("&cver="+cver);
		sb.append("&svc=xpush");
		sb.append("&host="+ host);
		String signPreStr = sb.toString() + srand + appKey;
		String signStr = StringUtils.digest(signPreStr);
		sb.append("&sign=" + signStr);
		System.out.println(sb.toString());
		return sb.toString();
	}

}
