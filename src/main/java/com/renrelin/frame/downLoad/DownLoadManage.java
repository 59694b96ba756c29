package com.renrelin.frame.downLoad;

public class DownLoadManage {
	/**
	 * 下载目录, 以"/"结尾, 由调用者设置
	 */
	public static String downLoadPath = null;
}
