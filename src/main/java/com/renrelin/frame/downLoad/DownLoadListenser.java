/*
 * Five callbacks report a download's start, progress, pause, completion and error, each receiving
 * the task's DownLoadModel.
 */
package com.renrelin.frame.downLoad;

import com.renrelin.frame.models.DownLoadModel;

/**
 * 下载状态监听, 在创建HttpDownLoad的线程上回调
 */
public interface DownLoadListenser {
	void beginDownLoad(DownLoadModel model);

	void upDateDownLoad(DownLoadModel model);

	void pauseDownLoad(DownLoadModel model);

	void endDownLoad(DownLoadModel model);

	void errDownLoad(DownLoadModel model);
}
