/*
 * Shows and closes progress dialogs, spinning or horizontal, and returns each shown dialog so the
 * caller can dismiss it later.
 */
package com.renrelin.frame.components;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

	/**
	 * 圆形进度对话框
	 */
	public static ProgressDialog showDialog(Context context, String title, String message) {
		// The true argument makes the progress indeterminate, so it spins with no value.
		return ProgressDialog.show(context, title, message, true);
	}

	/**
	 * 水平进度条对话框
	 */
	public static ProgressDialog showHoriDialog(Context context, String title, String message) {
		ProgressDialog pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setTitle(title);
		pd.setMessage(message);
		pd.show();
		return pd;
	}

	public static void dismiss(ProgressDialog pd) {
		// Passing null or an already closed dialog does nothing.
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}
}
