/*
 * Performs one HTTP or HTTPS request and reads the whole body into memory. doHttp() first splits
 * HttpParam's params with setParam(): for GET the string values become a URL-encoded query,
 * otherwise the strings and byte arrays are written as a multipart/form-data body. It keeps the
 * first part of the Set-Cookie header in a static sessionId and sends it as Cookie on later
 * requests by any instance. readStream() reads the body and reports progress to the param's
 * listener, and disconnect() runs in finally to close the streams and drop the instance from
 * HttpManage.
 */
package com.renrelin.frame.httpUtils;

import android.net.Uri;

import com.renrelin.frame.utils.LogUtil;
import com.renrelin.frame.utils.StringUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

/**
 * http请求工具类
 */
public class HttpUtil {
	private final String TAG = HttpUtil.class.getSimpleName();
	private final int CONNECT_TIME_OUT = 5000;
	/**
	 * Static, so one session cookie is shared by every instance and every request until
	 * clearSession() is called.
	 */
	private static String sessionId = null;// 连接口ID
	private HttpURLConnection urlConn = null;
	private InputStream inStream = null;
	private ByteArrayOutputStream dataStream = null;
	private HttpParam httpParam = null;
	/**
	 * Stays set when doHttp() returns null on a non-200 code, so getModel() still exposes that
	 * state code.
	 */
	HttpResponse model = null;
	private boolean isConnect = false;
	private String end = "\r\n";
	private String twoHyphens = "--";
	private String boundary = "******";

	/**
	 * http请求
	 * 
	 */
	@SuppressWarnings("unchecked")
	protected HttpResponse doHttp(HttpParam httpParam) {
		this.httpParam = httpParam;
		StringBuffer paramStr = new StringBuffer();
		HashMap<String, byte[]> paramDatas = new HashMap<String, byte[]>();
		setParam(httpParam, paramStr, paramDatas);// 分装参数.区分文件参数

		LogUtil.i(TAG, httpParam.getUrl());
		LogUtil.i(TAG, paramStr.toString());

		model = new HttpResponse();
		model.setUrl(httpParam.getUrl());
		try {
			// GET parameters go into the URL's query, after the URL's own query if it has one.
			boolean isGet = "GET".equals(httpParam.getType());
			String query = isGet && paramStr.length() > 0 ? (httpParam.getUrl().contains("?") ? "&" : "?") + paramStr : "";
			URL url = new URL(httpParam.getUrl() + query);
			// 断开连接
			System.setProperty("http.keepAlive", "false");
			if (url.getProtocol().toLowerCase().equals("https")) {
				urlConn = (HttpsURLConnection) url.openConnection();
			} else {
				urlConn = (HttpURLConnection) url.openConnection();
			}
			// Set as soon as a connection object exists, so the disconnect() in finally releases
			// it even if a later step throws.
			isConnect = true;
			urlConn.setRequestMethod(httpParam.getType());
			if (sessionId != null)
				urlConn.setRequestProperty("Cookie", sessionId);
			urlConn.setConnectTimeout(CONNECT_TIME_OUT);
			urlConn.setRequestProperty("User-Agent", "NetFox");
			// A GET sends no body: asking for output would turn it into a POST.
			urlConn.setDoOutput(!isGet);
			urlConn.setDoInput(true);
			urlConn.setUseCaches(false);

			// Redirects are not followed: a 3xx answer counts as a failure, and its Location is
			// only logged.
			urlConn.setInstanceFollowRedirects(false);
			urlConn.setRequestProperty("Connection", "keep-alive");

			if (!isGet) {
				urlConn.setRequestProperty("Content-Type", // 请求的类型
						"multipart/form-data;" + "boundary=" + boundary);
				BufferedOutputStream bos = new BufferedOutputStream(
						urlConn.getOutputStream(), 8092);
				// The text parts built by setParam() come first, then one part per byte array with
				// the key as both name and filename, then the closing boundary.
				bos.write(paramStr.toString().getBytes());

				Iterator<String> keyIterator = paramDatas.keySet().iterator();
				String key = null;
				while (keyIterator.hasNext()) {
					key = keyIterator.next();
					byte[] value = paramDatas.get(key);
					bos.write((twoHyphens + boundary + end).getBytes());
					bos.write(("Content-Disposition: form-data; "
							+ "name=\"" + key + "\"; filename=" + "\"" + key
							+ "\"" + end).getBytes());
					bos.write(("Content-Type: application/octet-stream" + end + end)
							.getBytes());
					ByteArrayInputStream bais = new ByteArrayInputStream(value);
					byte[] buffer = new byte[512];
					int count = 0;
					while ((count = bais.read(buffer)) != -1) {
						bos.write(buffer, 0, count);
					}
					bos.write(end.getBytes());
					bais.close();
				}

				// 结束边界
				bos.write((twoHyphens + boundary + twoHyphens + end).getBytes());
				bos.flush();
				bos.close();
			}

			// For a non-GET request getOutputStream() has already connected, and in that case this
			// call does nothing.
			urlConn.connect();

			String cookieval = urlConn.getHeaderField("Set-Cookie");
			if (cookieval != null) {
				int separator = cookieval.indexOf(";");
				// For example, "SID=abc; Path=/" is stored as "SID=abc".
				sessionId = separator >= 0 ? cookieval.substring(0, separator) : cookieval;
			}

			int stateCode = urlConn.getResponseCode();
			model.setStateCode(stateCode);
			if (stateCode != HttpURLConnection.HTTP_OK) {
				LogUtil.w(TAG,
						"请求数据失败:" + httpParam.getUrl() + ",stateCode:"
								+ stateCode);
				LogUtil.w(TAG, "Location:" + urlConn.getHeaderField("Location"));
				LogUtil.w(TAG, urlConn.getResponseMessage());
				return null;
			}

			// 输入流
			inStream = urlConn.getInputStream();

			// 调用获得byte流
			dataStream = new ByteArrayOutputStream();
			// Reads to the end of the stream. The buffer is closed by disconnect() in finally only
			// after its bytes have been copied into the model.
			readStream();

			// 返回数据
			model.setData(dataStream.toByteArray());

		} catch (Exception e) {
			LogUtil.w(TAG, "请求数据失败:" + httpParam.getUrl());
			LogUtil.w(TAG, e);
			return null;
		} finally {
			disconnect();
		}
		return model;
	}

	/**
	 * 分装参数.区分文件参数
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void setParam(HttpParam httpParam, StringBuffer paramStr,
			HashMap<String, byte[]> paramDatas) {
		// Values that are not Strings are cast to byte[] and kept for multipart file parts. For
		// GET, {a="1", b="x y"} becomes "a=1&b=x%20y", with the pairs in HashMap iteration order.
		String key = null;
		Object value = null;
		HashMap<String, Object> params = httpParam.getParams();
		Iterator<String> keyIterator = params.keySet().iterator();
		while (keyIterator.hasNext()) {
			key = keyIterator.next();
			value = params.get(key);
			if (value instanceof String) {
				if ("GET".equals(httpParam.getType())) {
					if (paramStr.length() > 0)
						paramStr.append("&");
					paramStr.append(Uri.encode(key) + "=" + Uri.encode((String) value));
				} else {
					paramStr.append(twoHyphens + boundary + end);
					paramStr.append("Content-Disposition: form-data;"
							+ "name=\"" + key + "\"" + end + end + value + end);
				}
			} else {
				paramDatas.put(key, (byte[]) value);
			}
		}
	}

	/**
	 * 读输入流数据
	 */
	private void readStream() throws Exception {
		byte[] buffer = new byte[1024];
		int len = 0;
		DecimalFormat decimalFormat = new DecimalFormat("0.0");
		HttpProgessLinstener linstener = httpParam.getLinstener();
		if (linstener != null)
			linstener.beginProgess();
		// 文件大小
		int fileSize = urlConn.getContentLength();
		// Progress is the fraction read so far, rounded to one decimal; for example, 7000 of 10000
		// bytes reports 0.7. It is reported after every read of up to 1024 bytes.
		while ((len = inStream.read(buffer)) != -1) {
			dataStream.write(buffer, 0, len);
			// Without a Content-Length (-1) there is no ratio to report.
			if (linstener != null && fileSize > 0) {
				float progress = StringUtil.toFloat(decimalFormat
						.format((float) dataStream.size() / fileSize));
				linstener.updateProgess(progress);
			}
		}
		dataStream.flush();
		if (linstener != null)
			linstener.endProgess();
	}

	protected void disconnect() {
		// Does nothing unless the connection was opened. It also removes this instance from
		// HttpManage's map.
		if (isConnect) {
			try {
				if (dataStream != null)
					dataStream.close();
				if (inStream != null)
					inStream.close();
				HttpManage.remove(this);
			} catch (IOException e) {
				LogUtil.e(TAG, e.getMessage());
			}
			if (urlConn != null)
				urlConn.disconnect();
			// Cleared so that a second call, such as HttpManage.disconnect() after the request has
			// finished, does nothing.
			isConnect = false;
		}
	}

	protected static String getSessionId() {
		return sessionId;
	}

	protected static void clearSession() {
		sessionId = null;
	}

	protected HttpResponse getModel() {
		return model;
	}

	protected HttpParam getHttpParams() {
		return httpParam;
	}

}
