/*
 * Carries one download's address, file suffix and progress counters. The tests copy it through an
 * Intent. With key "f" and suffix "bin", the data goes to f.tmp and is then found as f.bin.
 */
package com.renrelin.frame.models;

/**
 * 下载任务: key为文件名, suffix为后缀
 */
public class DownLoadModel extends BaseModel {
	private String url;
	private String suffix;
	private long totalSize;
	/**
	 * Bytes received so far, compared against totalSize.
	 */
	private long currSize;
	private long velocity;// 每秒字节数

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getCurrSize() {
		return currSize;
	}

	public void setCurrSize(long currSize) {
		this.currSize = currSize;
	}

	public long getVelocity() {
		return velocity;
	}

	public void setVelocity(long velocity) {
		this.velocity = velocity;
	}
}
