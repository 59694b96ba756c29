/*
 * Fetches text over HTTP on the background thread with retries, then returns it raw or loads it
 * into the model through setDatas.
 */
package com.renrelin.frame.asyTask;

import android.content.Context;

import com.renrelin.frame.httpUtils.HttpManage;
import com.renrelin.frame.httpUtils.HttpParam;
import com.renrelin.frame.models.BaseModel;

/**
 * 请求数据并转为模型; 没有模型时结果为返回的文本
 */
public class ModelTask extends BaseTask {
	private HttpParam httpParam = null;
	private BaseModel model = null;
	private int tryTimes = 1;

	/**
	 * @param tryTimes 最多请求次数
	 */
	public ModelTask(HttpParam httpParam, Context context, BaseModel model, int tryTimes) {
		super(context);
		this.httpParam = httpParam;
		this.model = model;
		this.tryTimes = tryTimes;
	}

	@Override
	protected Object doInBackground(Object... params) {
		String result = null;
		// Stops at the first non-null reply. With tryTimes 3 and two failed attempts, the third
		// reply is used; with tryTimes 0 no request is sent and the task fails.
		for (int i = 0; i < tryTimes && result == null; i++)
			result = HttpManage.doHttpStr(context, httpParam);
		if (result == null)
			return new RemoteTaskException("请求数据失败:" + httpParam.getUrl());
		if (model == null)
			return result;
		model.setDatas(result);
		return model;
	}
}
