/*
 * Builds and shows a two-button confirmation dialog in one call.
 */
package com.renrelin.frame.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogUtil {

	/**
	 * 确认对话框: "确定"执行onYes, "取消"关闭
	 */
	public static AlertDialog showDialog(Context context, String title, String message,
			DialogInterface.OnClickListener onYes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("确定", onYes);
		// A null listener means "取消" only closes the dialog.
		builder.setNegativeButton("取消", null);
		return builder.show();
	}
}
