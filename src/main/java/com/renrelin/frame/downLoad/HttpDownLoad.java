/*
 * Downloads one file over HTTP on its own thread into a .tmp file under
 * DownLoadManage.downLoadPath, resumes from the bytes already on disk, and renames the file to
 * key.suffix when the body ends. start() spawns a thread whose run() works out the resume offset
 * and calls downLoad(). stop() only clears isStart, which the read loop checks after every chunk.
 * Progress flows back through a Handler: the loop and a one-second Timer post message codes, and
 * the Handler calls the matching DownLoadListenser method with the shared DownLoadModel on the
 * Handler's own thread.
 */
package com.renrelin.frame.downLoad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.renrelin.frame.models.DownLoadModel;
import com.renrelin.frame.utils.FileUtils;
import com.renrelin.frame.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 单个下载线程单元
 * 
 */
public class HttpDownLoad implements Runnable {
	private final String TAG = HttpDownLoad.class.getSimpleName();
	private final int CONNECT_TIME_OUT = 25000;
	private final String TMP_SUFFIX = ".tmp";
	private Context context = null;
	private DownLoadModel downLoadModel = null;
	private DownLoadListenser listenser = null;
	/**
	 * Written by start(), stop() and the end of downLoad(), and read by the download thread on
	 * every chunk; it is volatile so that a stop() called from another thread is seen by the loop.
	 */
	private volatile boolean isStart;// 标识
	/**
	 * Lets a finishing run tell whether it is still the newest run before it clears isStart.
	 */
	private Thread runner = null;// 最近一次start()的下载线程

	// 下载状态变量(进行时、暂停时、下载完成时、下载失败时)
	private static final int BEGIN = 1;
	private static final int UPDATE = 2;
	private static final int PAUSE = 3;
	private static final int END = 4;
	private static final int ERR = 5;
	/**
	 * Bytes written since the last timer tick. The download thread adds to it while the Timer
	 * thread reads and resets it, hence the atomic type. With a one-second period the value comes
	 * out as bytes per second.
	 */
	private final AtomicLong velocity = new AtomicLong();// 速度

	/**
	 * Built with the Looper of the thread that constructs this object, so that thread needs a
	 * Looper, and every listener call runs there rather than on the download thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (listenser != null) {
				switch (msg.what) {
				case BEGIN:
					listenser.beginDownLoad(downLoadModel);
					break;
				case UPDATE:
					listenser.upDateDownLoad(downLoadModel);
					break;
				case PAUSE:
					listenser.pauseDownLoad(downLoadModel);
					break;
				case END:
					listenser.endDownLoad(downLoadModel);
					break;
				case ERR:
					listenser.errDownLoad(downLoadModel);
					break;
				}
			}
			return false;
		}
	});

	public HttpDownLoad(Context context, DownLoadModel downLoadModel) {
		this.context = context;
		this.downLoadModel = downLoadModel;
	}

	/**
	 * Each call starts a new thread on this Runnable. It is synchronized with the block at the end
	 * of downLoad() so that runner and isStart change together.
	 */
	public synchronized void start() {
		isStart = true;
		runner = new Thread(this);
		runner.start();
	}

	/**
	 * Does not interrupt the read: the loop sees the flag only after its current read returns,
	 * then keeps the .tmp file and posts PAUSE.
	 */
	public void stop() {
		isStart = false;
	}

	public boolean isStart() {
		return isStart;
	}

	public void setOnDownLoadListenser(DownLoadListenser listenser) {
		this.listenser = listenser;
	}

	public void downLoad(String urlStr, long beginPosition) {
		LogUtil.i(TAG, urlStr);

		HttpURLConnection urlConn = null;
		InputStream inStream = null;
		FileOutputStream outStream = null;

		Timer timer = new Timer();
		// Each tick copies the bytes counted since the previous tick into the model and posts
		// UPDATE; the first tick fires at once and reports 0.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				downLoadModel.setVelocity(velocity.getAndSet(0));
				handler.sendEmptyMessage(UPDATE);
			}
		};
		try {
			URL url = new URL(urlStr);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(CONNECT_TIME_OUT);
			urlConn.setRequestMethod("GET");
			// 禁用cache
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("User-Agent", "NetFox");
			// Sent only once the total size is known; for example, 400 bytes on disk of a
			// 1000-byte file gives "bytes=400-1000".
			if (downLoadModel.getTotalSize() > 0)
				urlConn.setRequestProperty("Range", "bytes=" + beginPosition + "-" + downLoadModel.getTotalSize());
			urlConn.setDoInput(true);
			urlConn.setDoOutput(false);
			urlConn.connect();

			int stateCode = urlConn.getResponseCode();
			LogUtil.d(TAG, "stateCode:" + stateCode + " | " + beginPosition + " -| " + urlConn.getHeaderField("Content-Range"));
			if (stateCode != HttpURLConnection.HTTP_OK && stateCode != HttpURLConnection.HTTP_PARTIAL) {
				LogUtil.w(TAG, "请求数据失败:" + urlStr + ",stateCode:" + stateCode);
				handler.sendEmptyMessage(ERR);
				return;
			}

			// This is -1 when the server sends no Content-Length, and it is stored as the total
			// only when the model has none yet.
			int fileSize = urlConn.getContentLength();
			if (downLoadModel.getTotalSize() == 0) {
				LogUtil.d(TAG, "fileSize:" + fileSize);
				downLoadModel.setTotalSize(fileSize);
			}

			String downLoadPath = DownLoadManage.downLoadPath;
			// Fails when there is no download directory or when free space is below fileSize, the
			// bytes still to come (the rest for a 206 answer, the whole file for a 200 answer).
			if (downLoadPath == null || FileUtils.getSDCardFree() < fileSize) {
				LogUtil.w(TAG, "请求数据失败:sdcard剩余空间不足或没找到下载目录-" + urlStr);
				handler.sendEmptyMessage(ERR);
				return;
			}

			File outFile = new File(downLoadPath + downLoadModel.getKey() + TMP_SUFFIX);
			// A 206 answer is appended to the .tmp file, so its length is the true current size. A 200
			// answer holds the whole file (the server ignored Range), so the .tmp file starts anew.
			boolean append = stateCode == HttpURLConnection.HTTP_PARTIAL;
			downLoadModel.setCurrSize(append ? outFile.length() : 0);
			// Nothing is left to fetch, so END is reported without opening the streams or renaming
			// the file.
			if (downLoadModel.getCurrSize() == downLoadModel.getTotalSize()) {
				handler.sendEmptyMessage(END);
				return;
			}
			handler.sendEmptyMessage(BEGIN);

			inStream = urlConn.getInputStream();
			outStream = new FileOutputStream(outFile, append);

			byte[] buffer = new byte[1024 * 10];
			int len = 0;
			// The timer starts only after the checks above, so an early return never posts UPDATE.
			timer.schedule(task, 0, 1000);
			while (true) {
				len = inStream.read(buffer);
				// A chunk read in the same pass as a stop is not written. The next run takes its
				// offset from the .tmp length, so those bytes are requested again.
				if (len == -1 || !isStart) {
					outStream.flush();
					if (isStart) {
						outFile.renameTo(new File(downLoadPath + downLoadModel.getKey() + "." + downLoadModel.getSuffix()));
						handler.sendEmptyMessage(END);
						break;
					}
					handler.sendEmptyMessage(PAUSE);
					break;
				}
				outStream.write(buffer, 0, len);
				downLoadModel.setCurrSize(downLoadModel.getCurrSize() + len);
				velocity.addAndGet(len);
			}
		} catch (Exception e) {
			LogUtil.w(TAG, "请求数据失败:" + urlStr);
			LogUtil.w(TAG, e);
			handler.sendEmptyMessage(ERR);
		} finally {
			try {
				if (outStream != null)
					outStream.close();
				if (inStream != null)
					inStream.close();
				// Cancelling the Timer ends its thread, so no UPDATE follows the final message.
				task.cancel();
				timer.cancel();

			} catch (IOException e) {
				LogUtil.w(TAG, e);
			}
			if (urlConn != null)
				urlConn.disconnect();
			// isStart is cleared on every exit path, so isStart() reads false after any outcome,
			// unless start() began a newer run meanwhile (e.g. a resume from the pause callback);
			// the lock keeps that start() from falling between the check and the clearing.
			synchronized (this) {
				if (runner == Thread.currentThread())
					isStart = false;
			}
		}
	}

	@Override
	public void run() {
		// The resume offset is the .tmp length if that file exists, otherwise the length of a
		// finished file with the same key, otherwise 0.
		File tmpFile = new File(DownLoadManage.downLoadPath + downLoadModel.getKey() + TMP_SUFFIX);
		if (tmpFile.exists()) {
			downLoadModel.setCurrSize(tmpFile.length());
		} else {
			File inFile = new File(DownLoadManage.downLoadPath + downLoadModel.getKey() + "." + downLoadModel.getSuffix());
			if (inFile.exists())
				downLoadModel.setCurrSize(inFile.length());
			else
				downLoadModel.setCurrSize(0);
		}
		downLoad(downLoadModel.getUrl(), downLoadModel.getCurrSize());
	}
}
