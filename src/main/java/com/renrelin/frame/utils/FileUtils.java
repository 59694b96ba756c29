/*
 * Reports free external storage and builds or creates this app's download folder under it.
 */
package com.renrelin.frame.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class FileUtils {

	/**
	 * SD卡剩余空间(字节)
	 */
	public static long getSDCardFree() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The cast widens before multiplying. For example, 1,000,000 blocks × 4096 bytes is
		// 4,096,000,000, which would overflow an int.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	/**
	 * 应用的下载目录(SD卡上), 不以"/"结尾
	 */
	public static String getAppDownLoadFilePath(Context context) {
		return Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName() + "/download";
	}

	/**
	 * 创建应用的下载目录
	 */
	public static File createAppDownLoadFile(Context context) {
		File dir = new File(getAppDownLoadFilePath(context));
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}
}
