package com.renrelin.frame.httpUtils;

/**
 * 请求数据的进度监听
 */
public interface HttpProgessLinstener {
	void beginProgess();

	/**
	 * @param progess 0到1
	 */
	void updateProgess(float progess);

	void endProgess();
}
