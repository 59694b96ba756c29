/*
 * Hosts four tab screens inside one window: each screen runs as a child activity of this
 * ActivityGroup, and its decor view is placed in contentLayout. A TabBar tap reaches onClick,
 * which maps the index to a screen class and calls start. start reuses the view cached under that
 * key or launches a new child. Other screens drive the group through the handler stored in
 * CustomApplication, selecting tabs or closing it. Back asks for confirmation and, if confirmed,
 * ends the whole process.
 */
package com.vallaRa.activitys;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.vallaRa.R;
import com.vallaRa.components.CustomApplication;
import com.vallaRa.components.TabBar;
import com.vallaRa.home.HomeActivity;
import com.vallaRa.me.MeActivity;
import com.vallaRa.message.MessageActivity;
import com.vallaRa.more.MoreActivity;

import java.util.HashMap;
import java.util.UUID;

public class MainActivityGroup extends ActivityGroup implements TabBar.OnClickTabBarListener {
	private LinearLayout contentLayout = null;
	private TabBar tabBar = null;
	private HashMap<String, View> activityMap = null;
	/**
	 * Registered in CustomApplication so other screens can post codes. Codes 1 to 3 are ignored
	 * and Events.OPEN_OR_CLOSE_MENU (101) closes this screen. Any other code selects tab what - 2,
	 * e.g. 4 selects tab 2 (MeActivity) and 5 selects tab 3. Codes at or below 0 give a negative
	 * index, which TabBar does not highlight.
	 */
	private Handler mHandler = new Handler() {
		// Built with the no-argument constructor during construction on the main thread, so posted
		// codes are handled on the UI thread, where touching tabBar is allowed.
		@Override
		public void handleMessage(Message msg) {
			// 1~3 不处理
			if (msg.what <= 0 || msg.what >= 4) {
				// 101 为关闭主界面的通知
				if (msg.what == CustomApplication.Events.OPEN_OR_CLOSE_MENU) {
					MainActivityGroup.this.finish();
				} else {
					tabBar.selectIndex(msg.what - 2);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.base_tab_activity);
		// Must exist before initViews, because adding tabs already selects tab 0, which runs
		// onClick and start, and both use this map.
		activityMap = new HashMap<String, View>();
		CustomApplication customApp = (CustomApplication) getApplication();
		initViews();
		// Registered after initViews so tabBar, which handleMessage uses, is already assigned.
		customApp.setHandler(mHandler);
		customApp.setTabBar(tabBar);
	}

	/**
	 * 初始化View
	 */
	private void initViews() {
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
		tabBar = (TabBar) findViewById(R.id.footer_layout);
		tabBar.setBackgroundResource(R.drawable.comm_andriod_nav_bg);
		tabBar.setOnClickTabBarListener(this);
		String[] activityNams = {};
		// 加入Tab
		int[] normalBitmapIds = new int[]{R.drawable.comm_andriod_nav_index_normal,
				R.drawable.comm_andriod_nav_info_normal,
				R.drawable.comm_andriod_nav_user_normal,
				R.drawable.comm_andriod_nav_more_normal};

		int[] selectBitmapIds = new int[]{R.drawable.comm_andriod_nav_index_current,
				R.drawable.comm_andriod_nav_info_current,
				R.drawable.comm_andriod_nav_user_current,
				R.drawable.comm_andriod_nav_more_current};
		// addItem ends by selecting index 0, and since the listener was set above, this already
		// starts HomeActivity under key "HomeActivity".
		tabBar.addItem(normalBitmapIds, selectBitmapIds, activityNams);

		start("LoginActivity", HomeActivity.class);
		// Reselecting tab 0 calls onClick again, so the content ends up showing the view cached
		// under "HomeActivity" rather than the one just added under "LoginActivity".
		tabBar.selectIndex(0);
	}

	/**
	 * 对应位置的界面跳转
	 */
	private void start(String key, Class<?> cls) {
		Intent intent = new Intent(this, cls); // 跳转的界面类
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View view = activityMap.get(key);
		// A cached view is reused, so returning to a tab keeps its screen as it was left; key
		// "MainActivity" always gets a new child.
		if (view == null || key.equals("MainActivity")) {
			// A random id means the local manager never finds an existing record, so each call
			// here creates a new child activity.
			Window window = getLocalActivityManager().startActivity(UUID.randomUUID().toString(), intent);
			view = window.getDecorView();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(params);
			activityMap.put(key, view);
		}
		// Only one tab's view is attached at a time.
		contentLayout.removeAllViews();
		contentLayout.addView(view);
	}

	// 回退键弹出退出确认
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("确定要退出吗？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					closeApp();
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
			// Consuming Back stops the default finish; Cancel just dismisses the dialog.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view, int selectIndex) {
		// Indexes outside 0 to 3, such as 100 from handler code 102, match no case and leave the
		// content unchanged.
		switch (selectIndex) {
		case 0:
			start("HomeActivity", HomeActivity.class);
			break;
		case 1:
			start("MessageActivity", MessageActivity.class);
			break;
		case 2:
			start("MeActivity", MeActivity.class);
			break;
		case 3:
			start("MoreActivity", MoreActivity.class);
			break;
		}
	}

	private void closeApp() {
		// finish runs first, then killProcess ends the process at once, taking every other
		// activity and the state held in CustomApplication with it.
		this.finish();
		// 杀死该应用进程
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
