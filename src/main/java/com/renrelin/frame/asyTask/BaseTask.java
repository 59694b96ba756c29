/*
 * Runs work on a background thread via AsyncTask, shows a spinner dialog while it runs, and
 * reports the outcome to one listener. Subclasses implement doInBackground and signal failure by
 * returning a RemoteTaskException rather than throwing it. onPostExecute closes the dialog, then
 * calls fail for that type and success for anything else, null included. onPreExecute reads the
 * dialog flag, so set it before execute.
 */
package com.renrelin.frame.asyTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.renrelin.frame.components.DialogUtil;

/**
 * 后台任务: doInBackground 返回结果, 或返回 RemoteTaskException 表示失败
 */
public abstract class BaseTask extends AsyncTask<Object, Integer, Object> {
	protected Context context = null;
	private boolean needShowDialog = true;
	private ProgressDialog dialog = null;
	private OnFinishTaskListener listener = null;

	public BaseTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		if (needShowDialog)
			dialog = DialogUtil.showDialog(context, null, "正在加载...");
	}

	@Override
	protected void onPostExecute(Object result) {
		// Dismissing first means the dialog closes even when no listener is set;
		// DialogUtil.dismiss accepts the null left when no dialog was shown.
		DialogUtil.dismiss(dialog);
		if (listener == null)
			return;
		if (result instanceof RemoteTaskException)
			listener.fail((RemoteTaskException) result);
		else
			listener.success(result);
	}

	public void setNeedShowDialog(boolean needShowDialog) {
		this.needShowDialog = needShowDialog;
	}

	public void setOnFinishTaskListener(OnFinishTaskListener listener) {
		this.listener = listener;
	}

	public interface OnFinishTaskListener {
		void update(int process);

		void success(Object value);

		void fail(RemoteTaskException e);
	}

	public static class RemoteTaskException extends Exception {
		public RemoteTaskException(String message) {
			super(message);
		}
	}
}
