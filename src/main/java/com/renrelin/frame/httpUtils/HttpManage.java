/*
 * Runs each HTTP request through a fresh HttpUtil and keeps the running one in a static map keyed
 * by the request's params.toString(). A new request with the same key first disconnects the older
 * one, and disconnect(params) can cancel a request from elsewhere. HttpUtil.disconnect() calls
 * remove() once its connection closes, so an entry lasts about as long as its request. Results
 * come back as a String or a byte array, with null for any failure.
 */
package com.renrelin.frame.httpUtils;

import android.content.Context;

import com.renrelin.frame.utils.DeviceUtil;
import com.renrelin.frame.utils.LogUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class HttpManage {
	private final static String TAG = HttpManage.class.getSimpleName();
	private static HttpManage httpManage = null;
	/**
	 * Also created lazily by each static method, so those methods work without getInstance()
	 * having been called first.
	 */
	private static HashMap<String, HttpUtil> httpMap = null;

	private HttpManage() {
	}

	public static HttpManage getInstance() {
		if (httpManage == null) {
			httpManage = new HttpManage();
			httpMap = new HashMap<String, HttpUtil>();
		}
		return httpManage;
	}

	/**
	 * http 请求
	 */
	public static String doHttpStr(Context context, HttpParam params) {
		String resultStr = null;
		// Returns null at once when DeviceUtil reports no network; doHttpData makes no such check.
		if (DeviceUtil.isNetworkAvailable(context)) {
			if (httpMap == null)
				httpMap = new HashMap<String, HttpUtil>();
			HttpUtil httpUtil = httpMap.get(params.toString());
			if (httpUtil != null)
				httpUtil.disconnect();

			httpUtil = new HttpUtil();
			httpMap.put(params.toString(), httpUtil);

			HttpResponse model = httpUtil.doHttp(params);
			if (model == null || model.getStateCode() != HttpURLConnection.HTTP_OK) {
				if (model == null)
					LogUtil.i(TAG, "model:null");
				else
					LogUtil.i(TAG, "stateCode:" + model.getStateCode());
			} else {
				byte[] result = model.getData();
				if (result == null) {
					LogUtil.i(TAG, "httpResult:null");
				} else {
					// Decodes the bytes with the platform's default charset.
					resultStr = new String(result, 0, result.length);
					LogUtil.i(TAG, resultStr);
				}
			}
		}
		return resultStr;
	}

	/**
	 * http 获取图片
	 */
	public static byte[] doHttpData(Context context, String url) {
		if (httpMap == null)
			httpMap = new HashMap<String, HttpUtil>();

		HttpParam params = new HttpParam();
		params.setUrl(url);

		HttpUtil httpUtil = httpMap.get(params.toString());
		if (httpUtil != null)
			httpUtil.disconnect();

		httpUtil = new HttpUtil();
		httpMap.put(params.toString(), httpUtil);
		HttpResponse model = httpUtil.doHttp(params);
		if (model == null) {
			LogUtil.i(TAG, "httpBitmap model:null");
		} else {
			byte[] result = model.getData();
			// A body is handed back only for a 200 answer; any other code or a missing body gives
			// null.
			if (model.getStateCode() != HttpURLConnection.HTTP_OK || result == null) {
				result = null;
				LogUtil.i(TAG, "httpBitmap result:null");
			}
			return result;
		}
		return null;
	}

	public static void disconnect(HttpParam params) {
		if (httpMap == null)
			httpMap = new HashMap<String, HttpUtil>();
		HttpUtil httpUtil = httpMap.get(params.toString());
		if (httpUtil != null)
			httpUtil.disconnect();
	}

	protected static void remove(HttpUtil httpUtil) {
		if (httpMap != null)
			httpMap.remove(httpUtil.getHttpParams().toString());
	}
}
