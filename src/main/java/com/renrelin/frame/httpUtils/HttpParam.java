/*
 * Holds one request's settings for HttpManage. Callers add text or file parameters to the mutable
 * map that getParams returns, rather than through a setter.
 */
package com.renrelin.frame.httpUtils;

import java.util.HashMap;

/**
 * 请求参数: 地址, 方式(默认GET), 参数(String为文本, byte[]为文件)和进度监听
 */
public class HttpParam {
	private String url = null;
	/**
	 * The method name is sent as given; the tests use "GET" and "POST".
	 */
	private String type = "GET";
	private HashMap<String, Object> params = new HashMap<String, Object>();
	private HttpProgessLinstener linstener = null;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public HashMap<String, Object> getParams() {
		return params;
	}

	public HttpProgessLinstener getLinstener() {
		return linstener;
	}

	public void setLinstener(HttpProgessLinstener linstener) {
		this.linstener = linstener;
	}

	/**
	 * HttpManage 以此为请求的标识, 相同的请求得到相同的字符串
	 */
	@Override
	public String toString() {
		// Includes the method, the address and the parameter map's own text form.
		return type + " " + url + " " + params;
	}
}
