/*
 * Holds app-wide state shared across screens: the main group's handler and tab bar, the current
 * user model, a no-network flag and one untyped value. It is created before any activity, and the
 * main group must register its handler before setHandlerCode or closeMain is called.
 */
package com.vallaRa.components;

import android.app.Application;
import android.os.Handler;

import com.renrelin.frame.utils.LogUtil;
import com.vallaRa.models.UserModel;

/**
 * 初始化配置, 此类初始化要先于其他类
 */
public class CustomApplication extends Application {
    private Object value;
    private final String TAG = "CustomApplication";
    private Handler handler = null;
    private TabBar tabBar = null;
    private UserModel userModel = null;
    private boolean isNoNet = false;
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity's onCreate, so LogUtil is configured before the screens log.
        initConfig();
    }

    private void initConfig() {
        LogUtil.isDebug = true;
        LogUtil.setContext(this);
    }


    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setHandlerCode(int handlerCode) {
        // Throws NullPointerException if called before MainActivityGroup registers its handler.
        // The group reads a code of 4 as tab 2, for example.
        handler.sendEmptyMessage(handlerCode);
    }

    public TabBar getTabBar() {
        return tabBar;
    }

    public void setTabBar(TabBar tabBar) {
        this.tabBar = tabBar;
    }

    public boolean isNoNet() {
        return isNoNet;
    }

    public void setNoNet(boolean isNoNet) {
        this.isNoNet = isNoNet;
    }
    public UserModel getUserModel() {
        return userModel;
    }

    public void setUserModel(UserModel userModel) {
        this.userModel = userModel;
    }

    /**
     * Same precondition as setHandlerCode. Events.OPEN_OR_CLOSE_MENU (101) is the code the main
     * group treats as close.
     */
    public void closeMain() {
        // 通知主界面关闭
        handler.sendEmptyMessage(Events.OPEN_OR_CLOSE_MENU);
    }

    /**
     * 获取自定义数据为Object类型
     *
     */
    public Object getValue() {
        return value;
    }

    /**
     * 设置对象到Application
     */
    public void setValue(Object value) {
        this.value = value;
    }


    /**
     * 事件通信
     */
    public class Events {
        /**
         * 菜单开关
         */
        public static final int OPEN_OR_CLOSE_MENU = 0x65;
        /**
         * This is 102. The main group's handler does not treat it as close, so it becomes tab
         * index 100, which selects nothing.
         */
        public static final int FINISH = 0x66;
    }

}
