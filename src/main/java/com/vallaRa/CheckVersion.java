/*
 * Asks the server for the latest app version and, if it is newer and the user agrees, downloads
 * the APK on a worker thread and starts the install. The response callback compares versions and
 * shows a confirm dialog. The dialog's listener picks the target file (download directory or
 * internal files) and calls startDownload. The worker thread reports to a Handler with show, max,
 * progress, end and error messages, so every dialog change happens on the Handler's thread. The
 * fields path, len and pd are shared between the thread and the Handler, and the file is installed
 * only if its package name and signatures match the running app.
 */
package com.vallaRa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.widget.Toast;

import com.renrelin.frame.asyTask.BaseTask;
import com.renrelin.frame.asyTask.ModelTask;
import com.renrelin.frame.components.AlertDialogUtil;
import com.renrelin.frame.components.DialogUtil;
import com.renrelin.frame.httpUtils.HttpParam;
import com.renrelin.frame.utils.DeviceUtil;
import com.renrelin.frame.utils.FileUtils;
import com.renrelin.frame.utils.IntentUtil;
import com.renrelin.frame.utils.LogUtil;
import com.renrelin.frame.utils.StringUtil;
import com.vallaRa.components.CustomApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class CheckVersion {

	private final String TAG = "CheckVersion";
	private final int DOWN_SHOWDIALOG = 1;
	private final int DOWN_BEGIN = 2;
	private final int DOWN_PROGRESS = 3;
	private final int DOWN_END = 4;
	private final int DOWN_ERROR = 5;
	private Context mContext = null;
	private ProgressDialog pd = null;
	/**
	 * Total download size. The worker thread sets it, and DOWN_BEGIN clamps it to at least 1.
	 */
	private int len = 0;
	/**
	 * Set by the listener before downloading; DOWN_END checks and installs the file at this path.
	 */
	private String path = null;
	private String fileName = "Letu.apk";
	private int BUFFER_SIZE = 1024;
	private boolean isAlertNewest = false;

	public CheckVersion(Context context) {
		this.mContext = context;
	}

	/**
	 * 检测版本更新
	 * @param isAlertNewest 是否提示已是最新版本
	 */
	public boolean checkVersion(boolean isAlertNewest) {
		this.isAlertNewest = isAlertNewest;

		try {
			DeviceUtil.getAppVesionCode(mContext);
			final String localVersion = DeviceUtil.getAppVesionName(mContext);

			HttpParam httpParam = new HttpParam();
			httpParam.setUrl(Properties.SERVER_URL+"/common/commonService.jws?version&&osType=Android");
				
			httpParam.setType("GET");
						
			ModelTask modelTask =new ModelTask(httpParam, mContext, null, 3);
			

			modelTask.setNeedShowDialog(false);
			modelTask.setOnFinishTaskListener(new BaseTask.OnFinishTaskListener() {

				@Override
				public void update(int process) {
					
				}
				

				@Override
				public void success(Object value) {

					try {
						JSONObject resultJson = new JSONObject(String.valueOf(value));
						
						JSONObject jsonErr =resultJson.getJSONObject("error");
						int errCode = jsonErr.getInt("err_code");
						// Codes 0 and 1 go on to the version check. Any other code shows err_msg,
						// and -1 also closes the main screen and the Activity. That cast needs
						// mContext to be an Activity; if it is not, the catch below shows the
						// failure toast.
						if (errCode != 0 && errCode != 1) {
							String errMsg = jsonErr.getString("err_msg");
							Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
							if (errCode == -1) {
								((CustomApplication)((Activity) mContext).getApplication()).closeMain();
								((Activity) mContext).finish();
							}
							return;
						}
						
						// A missing "obj" or "appVersion" throws JSONException and shows the
						// failure toast.
						JSONObject objJson = resultJson.getJSONObject("obj");
						

						//服务器端版本
						String serverVersion = objJson.getString("appVersion");

						// Only a strictly greater server version offers the update.
						if (compareVersion(serverVersion, localVersion)>0) {
							String filePath = objJson.getString("appPath");
							
							VersionUpdateListener listener = new VersionUpdateListener(filePath);

							AlertDialogUtil.showDialog(mContext, "发现新版本", "是否更新？", listener);
						} else {
							if (isAlertNewest) {
								Toast.makeText(mContext, "已是最新版本",
										Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
						Toast.makeText(mContext, "获取更新数据失败！", Toast.LENGTH_LONG)
								.show();
					}
				}
				
				// Request failures show nothing, even when isAlertNewest is true.
				@Override
				public void fail(BaseTask.RemoteTaskException e) {
					
				}
				
			});

			modelTask.execute();
		} catch (PackageManager.NameNotFoundException e1) {
			LogUtil.e(TAG, e1.getMessage());
		}

		// The result arrives asynchronously, so the return value is always true and says nothing
		// about the check.
		return true;
	}

	/**
	 * Keeps the "appPath" URL from the server response for the download.
	 */
	private class VersionUpdateListener implements DialogInterface.OnClickListener {
		
		String url = null;
		public VersionUpdateListener(String url){
			this.url = url;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

			if (DeviceUtil.isSdcardEnable()) {
				
				path = FileUtils.getAppDownLoadFilePath(mContext) + "/" + fileName;

				startDownload(url, 1);// SD卡下载
			} else {
				StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
				int blockSize = stat.getBlockSize();
				int availableBlocks = stat.getAvailableBlocks();
				// The cast comes before the multiplication so the product stays in long. For
				// example, 1,000,000 blocks × 4,096 bytes = 4,096,000,000, which would overflow
				// int.
				long availableSize = (long) availableBlocks * blockSize; // 判断手机储存空间，如果有5M的话，才会去下载，否则提示检查存储空间
				
				// This is the file that openFileOutput(fileName) writes in startDownload, so
				// DOWN_END checks the file that was written.
				path = mContext.getFilesDir().getPath() + "/" + fileName;
				
				// 5 × 1024 × 1024 = 5,242,880 bytes, and the free space must be strictly larger.
				if (availableSize > 5 * 1024 * 1024) { 
					startDownload(url, 2);// 机身储存卡下载
				} else {
					Toast.makeText(mContext, "请检查ＳＤ卡是否存在，或内存大小不足，或者是否被连上电脑被占用！", Toast.LENGTH_LONG).show();
				}
			}

		}
	}

	/**
	 * 开始下载
	 * @param downUrl 下载路径
	 * @param flag 1为SD卡，2为机身内存
	 */
	private void startDownload(final String downUrl, final int flag) {
		// flag 1 writes to path directly and flag 2 writes through openFileOutput; only these two
		// values are passed.
		new Thread(new Runnable() {

			public void run() {

				InputStream is = null;
				HttpURLConnection conn = null;
				BufferedInputStream bufIn = null;
				FileOutputStream fos = null;
				BufferedOutputStream bufOut = null;
				try {
					LogUtil.i(TAG, "version update url = " + downUrl);

					FileUtils.createAppDownLoadFile(mContext);
					
					// Dialogs are created through the Handler, not on this worker thread.
					showProgressDialog();

					URL url = new URL(downUrl);
					conn = (HttpURLConnection) url.openConnection();
					// 100,000 ms = 100 s. Only the connect timeout is set.
					conn.setConnectTimeout(100000);
					conn.setRequestProperty("Connection", "close");
					conn.connect();

					is = conn.getInputStream();
					int status = conn.getResponseCode();

					// The length is read only while len is not positive, so a second download in
					// the same instance keeps the first length.
					if (len <= 0) {
						len = conn.getContentLength();
					}
					// getContentLength gives -1 when the size is unknown. DOWN_BEGIN then clamps
					// it to 1, so the percentage division never divides by zero.
					updateMax(len);// 最大值-进度条
					
					LogUtil.i(TAG, "contentLength: " + len);

					if (status == HttpURLConnection.HTTP_OK) {// 成功
						int curLen = 0;

						bufIn = new BufferedInputStream(is, BUFFER_SIZE);// 写进缓冲流

						if (flag == 1) {
							fos = new FileOutputStream(path);// SD卡
						} else if (flag == 2) {
							fos = mContext.openFileOutput(fileName, Context.MODE_WORLD_READABLE);// 机身内存
						}

						bufOut = new BufferedOutputStream(fos, BUFFER_SIZE);// 写进缓冲流
						int c;
						byte[] bt = new byte[BUFFER_SIZE];
						int count = 0;
						while ((c = bufIn.read(bt)) != -1) {
							count++;
							bufOut.write(bt, 0, c);
							curLen += c;
							// With 1,024-byte reads that is at most 5,120 bytes between updates.
							// Bytes read after the last update are not reported before DOWN_END.
							if (count % 5 == 0) {// 每5次更新一次，减少对资源的消耗
								updateProgress(curLen);// 更新进度条
								Thread.sleep(5);// 启动系统调度
							}
						}

						// The data must be fully written before DOWN_END, because the Handler then
						// reads the archive.
						bufOut.flush();// 写文件
						fos.flush();

						if (is != null) {
							is.close();
						}
						if (bufIn != null) {
							bufIn.close();
						}
						if (fos != null) {
							fos.close();
						}
						if (bufOut != null) {
							bufOut.close();
						}
						if (conn != null) {
							conn.disconnect();
						}

						// 循环正常结束则发送DOWN_END
						handler.sendEmptyMessage(DOWN_END);
					} else {
						// Any other answer (e.g. 204) brings no file: close the dialog with the error.
						handler.sendEmptyMessage(DOWN_ERROR);
					}

				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.i(TAG, e.getMessage());
					// 错误提示
					handler.sendEmptyMessage(DOWN_ERROR);
				}finally{
					try {
						if (is != null) {
							is.close();
						}
						if (bufIn != null) {
							bufIn.close();
						}
						if (fos != null) {
							fos.close();
						}
						if (bufOut != null) {
							bufOut.close();
						}

						if (conn != null) {
							conn.disconnect();
						}

					}  catch (Exception e) {
						LogUtil.w(TAG,"close catch Exception",e);
					}
				}

			}
		}).start();
	}

	/**
	 * Compares dotted versions part by part as numbers, a missing part counting as 0, e.g. "1.10"
	 * is greater than "1.9".
	 */
	private static int compareVersion(String a, String b) {
		String[] as = a.split("\\."), bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			// Example: "2.0" against "1.9.9" gives diff 1 at i = 0, so it returns 1. "1.0" against
			// "1" returns 0.
			int diff = (i < as.length ? StringUtil.toInt(as[i]) : 0) - (i < bs.length ? StringUtil.toInt(bs[i]) : 0);
			if (diff != 0)
				return diff;
		}
		return 0;
	}

	/**
	 * Returns true only when the archive has signatures, the same package name as this app, and a
	 * signature array equal element by element and in order to the installed one. An unreadable
	 * archive gives false.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			if (!mContext.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(TAG, "" + e.getMessage());
			return false;
		}
	}

	/**
	 * The worker thread can only ask the Handler to create the dialog.
	 */
	private void showProgressDialog(){//发消息显示Dialog
		handler.sendEmptyMessage(DOWN_SHOWDIALOG);
	}
	
	private void initProgress(){
		// A "connecting" dialog that DOWN_BEGIN replaces with a horizontal progress bar.
		pd = DialogUtil.showDialog(mContext, "版本下载", "正在连接...");
		pd.setCancelable(false);
	}
	
	private void updateMax(int len){
		Message m = new Message();
		m.what = DOWN_BEGIN;
		// The value is boxed as Integer, and the Handler unboxes it.
		m.obj = len;
		handler.sendMessage(m);
	}
	
	
	private void updateProgress(int curLen){
		Message m = new Message();
		m.what = DOWN_PROGRESS;
		m.obj = curLen;
		handler.sendMessage(m);
	}
	
	
	// 异步消息处理
	private Handler handler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			try{
				int what = msg.what;
				if (what == DOWN_SHOWDIALOG) {// 下载开始弹出下载提示
					initProgress();
				} else if (what == DOWN_BEGIN) {// 最大值
					len = ((Integer) msg.obj).intValue();

					// An unknown length of -1 becomes 1, so setMax gets a positive value and the
					// division below is safe.
					if (len < 1) {
						len = 1;
					}

					if (pd != null && pd.isShowing()) {
						DialogUtil.dismiss(pd);
					}
					pd = DialogUtil.showHoriDialog(mContext, "版本下载", "");
					pd.setCancelable(false);
					pd.setMax(len);
				} else if (what == DOWN_PROGRESS) {
					int curLen = ((Integer) msg.obj).intValue();
					// Example: 5,120 × 100 / 10,240 = 50. The percentage is only logged; the bar
					// itself uses the byte count.
					int process = curLen * 100 / len;
					LogUtil.i(TAG, curLen + ";" + len + "; " + process  + "%");
					pd.setProgress(curLen);
				} else if (what == DOWN_END) {// 下载结束启动安装
					if (pd != null && pd.isShowing()) {
						DialogUtil.dismiss(pd);
					}
					// A file that fails the package or signature check shows the same toast as a
					// download error.
					if (isSignedLikeThisApp(path)) {
						IntentUtil.installApk(mContext, new File(path));
					} else {
						Toast.makeText(mContext, "版本更新异常，请检测网络后重试！", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					if (pd != null && pd.isShowing()) {
						DialogUtil.dismiss(pd);
					}
					Toast.makeText(mContext, "版本更新异常，请检测网络后重试！", Toast.LENGTH_SHORT)
							.show();
				}
			}catch(Exception e){
				LogUtil.e(TAG, "" + e.getMessage());
			}

			// Returning false lets the Handler's own handleMessage run as well, and that does
			// nothing for a plain Handler.
			return false;
		}
	});

}
