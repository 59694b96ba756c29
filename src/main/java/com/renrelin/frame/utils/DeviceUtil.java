/*
 * Answers questions about the device: network state, this app's version, and whether external
 * storage is mounted.
 */
package com.renrelin.frame.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public class DeviceUtil {

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both count as unavailable.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int getAppVesionCode(Context context) throws NameNotFoundException {
		// The flag 0 asks for no extra package details. NameNotFoundException reaches the caller.
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	public static String getAppVesionName(Context context) throws NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	/**
	 * SD卡是否可用
	 */
	public static boolean isSdcardEnable() {
		// Only the exact MEDIA_MOUNTED state counts, so read-only or removed storage returns
		// false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
