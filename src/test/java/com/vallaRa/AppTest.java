/*
 * Drives the app's screens under Robolectric: the splash to login to main flow, tab switching
 * inside MainActivityGroup, the back-key exit prompt, CustomApplication's handler codes, and
 * TabBar on its own. The static helpers here are shared with FrameworkTest. The main looper runs
 * posted work only when idle() is called, so tests call idle or waitFor after each action before
 * checking results.
 */
package com.vallaRa;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renrelin.frame.utils.LogUtil;
import com.vallaRa.activitys.FlashScreenActivity;
import com.vallaRa.activitys.LoginActivity;
import com.vallaRa.activitys.MainActivityGroup;
import com.vallaRa.components.CustomApplication;
import com.vallaRa.components.TabBar;
import com.vallaRa.home.HomeActivity;
import com.vallaRa.me.MeActivity;
import com.vallaRa.message.MessageActivity;
import com.vallaRa.more.MoreActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The cast works because Robolectric builds the application class named in the app's manifest.
     */
    private final CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();

    static MainActivityGroup startMain() {
        // setup moves the activity through create, start and resume, so the tab bar and first tab
        // exist on return.
        return Robolectric.buildActivity(MainActivityGroup.class).setup().get();
    }

    static Activity current(ActivityGroup main) {
        // Returns the activity the group's LocalActivityManager currently shows, which is the
        // selected tab.
        return main.getLocalActivityManager().getCurrentActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up, for work on other threads. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The loop polls every 10 ms of real time, so 5000 ms allows about 500 checks. Each check
        // first idles the main looper, so callbacks posted from worker threads run on this thread
        // before the condition is read.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }

    @Test
    public void splashOpensLoginAfterAboutASecond() throws Exception {
        // Application startup must already have turned debug logging on.
        assertTrue(LogUtil.isDebug);
        FlashScreenActivity splash = Robolectric.buildActivity(FlashScreenActivity.class).setup().get();
        // A one-element array lets the lambda store the intent it found, because
        // getNextStartedActivity removes it from the queue.
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // The splash screen finishes itself after starting login.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginOpensMainAndFinishes() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn).performClick();
        // The login button opens the main group and closes the login screen.
        assertEquals(MainActivityGroup.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void tabTapSwapsContentAndIcon() {
        MainActivityGroup main = startMain();
        ViewGroup content = main.findViewById(R.id.content_layout);
        TabBar tabBar = main.findViewById(R.id.footer_layout);
        // Tab classes and their selected-state icons are listed in tab-bar order.
        Class<?>[] tabs = {HomeActivity.class, MessageActivity.class, MeActivity.class, MoreActivity.class};
        int[] icons = {R.drawable.comm_andriod_nav_index_current, R.drawable.comm_andriod_nav_info_current,
                R.drawable.comm_andriod_nav_user_current, R.drawable.comm_andriod_nav_more_current};
        // The first tab's window is already in the content area at start.
        View[] views = {content.getChildAt(0), null, null, null};
        assertEquals(icons[0], iconOf(tabBar, 0));
        for (int i = 1; i < 4; i++) {
            tabBar.getChildAt(i).performClick();
            assertEquals(tabs[i], current(main).getClass());
            // The tab activity's decor view is the view placed in the content area.
            views[i] = current(main).getWindow().getDecorView();
            // There is exactly one child, so the previous tab's view was removed rather than
            // stacked.
            assertEquals(1, content.getChildCount());
            assertSame(views[i], content.getChildAt(0));
            assertEquals(icons[i], iconOf(tabBar, i));
            // The previous tab's icon has switched away from its selected state.
            assertNotEquals(icons[i - 1], iconOf(tabBar, i - 1));
        }
        // Going back to tabs 0 and 1 shows the same view instances, so each tab's activity is
        // reused rather than created again.
        for (int i : new int[]{0, 1}) {
            tabBar.getChildAt(i).performClick();
            assertSame(views[i], content.getChildAt(0));
            assertEquals(icons[i], iconOf(tabBar, i));
        }
        // The loop ends on tab 1, so tab 0 must show its normal icon.
        assertEquals(R.drawable.comm_andriod_nav_index_normal, iconOf(tabBar, 0));
    }

    private static int iconOf(TabBar tabBar, int index) {
        // The resource id the drawable was created from identifies which icon is shown.
        return shadowOf(tabBar.getImageView(index).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void backAsksBeforeExit() {
        MainActivityGroup main = startMain();
        pressBack(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出吗？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Choosing cancel only closes the prompt, and the main group and process stay alive.
        assertFalse(main.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        pressBack(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        // Confirming finishes the main group and kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static void pressBack(Activity activity) {
        // Sending both key down and key up forms a complete press, which the activity's back
        // handling needs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void applicationCodesSelectTabsAndCloseMain() {
        MainActivityGroup main = startMain();
        TabBar tabBar = app.getTabBar();
        // Code 4 selects index 2, the MeActivity tab.
        app.setHandlerCode(4);
        idle();
        assertEquals(2, tabBar.getSelectIndex());
        assertTrue(current(main) instanceof MeActivity);
        // Code 3 leaves the selection at index 2.
        app.setHandlerCode(3);
        idle();
        assertEquals(2, tabBar.getSelectIndex());
        // Code 5 brings up MoreActivity without finishing main.
        app.setHandlerCode(5);
        idle();
        assertTrue(current(main) instanceof MoreActivity);
        assertFalse(main.isFinishing());
        // closeMain finishes the main group once the looper runs.
        app.closeMain();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tabBarColoursNamesAndListener() {
        TabBar tabBar = new TabBar(app);
        List<Integer> heard = new ArrayList<>();
        tabBar.setOnClickTabBarListener((View view, int index) -> heard.add(index));
        tabBar.setSelectTextColor(Color.RED);
        tabBar.setNormalTextColor(Color.GRAY);
        // There are three names but only two icon pairs, so the third item gets text and no image.
        tabBar.addItem(new int[]{R.drawable.comm_andriod_nav_index_normal, R.drawable.comm_andriod_nav_info_normal},
                new int[]{R.drawable.comm_andriod_nav_index_current, R.drawable.comm_andriod_nav_info_current},
                new String[]{"首页", "消息", "我"});
        assertEquals(3, tabBar.getChildCount());
        assertEquals("我", tabBar.getTextView(2).getText().toString());
        assertNull(tabBar.getImageView(2).getDrawable());
        // Item 0 starts selected and uses the selected color.
        assertEquals(Color.RED, tabBar.getTextView(0).getCurrentTextColor());

        tabBar.getChildAt(1).performClick();
        assertEquals(Color.GRAY, tabBar.getTextView(0).getCurrentTextColor());
        assertEquals(Color.RED, tabBar.getTextView(1).getCurrentTextColor());
        tabBar.getChildAt(2).performClick();
        assertEquals(Color.GRAY, tabBar.getTextView(1).getCurrentTextColor());
        assertEquals(Color.RED, tabBar.getTextView(2).getCurrentTextColor());
        // The 0 comes before any tap, so the initial selection of item 0 also notifies the
        // listener. The taps add 1 and 2.
        assertEquals(List.of(0, 1, 2), heard);
    }
}
