/*
 * Holds one answer's address, status code and body bytes. stateCode stays 0 and data stays null
 * until they are set.
 */
package com.renrelin.frame.httpUtils;

/**
 * 请求结果: 地址, 状态码和数据
 */
public class HttpResponse {
	private String url = null;
	private int stateCode = 0;
	private byte[] data = null;

	public void setUrl(String url) {
		this.url = url;
	}

	public int getStateCode() {
		return stateCode;
	}

	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
