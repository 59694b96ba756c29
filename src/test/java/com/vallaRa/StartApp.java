/*
 * Launches the app from its launcher entry and prints what each screen shows, playing the user
 * step by step. start resolves the launcher activity and builds each activity the app starts next:
 * splash, then login, then main after login's button is clicked. It then clicks every footer tab,
 * tries the update check on the last tab, presses Back and confirms the dialog that follows.
 * Nothing is asserted; the printed lines are the result. The static block defaults the version
 * server address before the app reads it.
 */
package com.vallaRa;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import static com.vallaRa.AppTest.idle;
import static com.vallaRa.AppTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does and plays its user: mvn -B -ntp test -Dtest=StartApp
 * (-Dserver.url=http://127.0.0.1:PORT for the version server, -Dapp.apk=FILE for the installed
 * app's signing key). It only plays the host and the user; every screen is the app's own.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static {
        // The default applies only when server.url is not already set, whether from the command
        // line or by CheckVersionTest's server in the same JVM.
        if (System.getProperty("server.url") == null)
            System.setProperty("server.url", "http://127.0.0.1:8080");
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without app.apk the installed app keeps whatever signatures Robolectric gives it.
        if (System.getProperty("app.apk") != null)
            ShadowApkPackageManager.signInstalledApp(app, System.getProperty("app.apk"));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity matching MAIN/LAUNCHER in the app's own package is taken; get(0)
        // throws if there is none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // The explicit component lets launch read the class name from the intent.
        launch.setClassName(app, launcher.activityInfo.name);
        Activity splash = launch(launch);
        Activity login = launch(nextIntent());
        login.findViewById(R.id.btn).performClick();
        // Main is an ActivityGroup, and its tabs are activities held by its LocalActivityManager.
        ActivityGroup main = (ActivityGroup) launch(nextIntent());
        ViewGroup tabBar = main.findViewById(R.id.footer_layout);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).performClick();
            // idle lets the tab switch finish before the current activity is read.
            idle();
            show("tab " + i, main.getLocalActivityManager().getCurrentActivity());
        }

        // After the loop the current activity is the last tab's, where the update check button is.
        Activity more = main.getLocalActivityManager().getCurrentActivity();
        System.out.println("click: 检查更新 against " + Properties.SERVER_URL);
        // The positive button is pressed only when the check got an answer and the latest dialog
        // is an AlertDialog, i.e. an offer rather than a toast.
        if (answered(() -> more.findViewById(R.id.btn).performClick()) && ShadowDialog.getLatestDialog() instanceof AlertDialog)
            answered(() -> click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE));

        // Back is sent as a down and up pair, as a real key press would be.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        System.out.println("press: Back; main finishing: " + main.isFinishing());
        printDialog();
        // The dialog shown after Back is assumed to be an AlertDialog; the cast throws otherwise.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        System.out.println("main finishing: " + main.isFinishing() + ", process killed: " + ShadowProcess.wasKilled(Process.myPid()));
    }

    private Activity launch(Intent intent) throws Exception {
        System.out.println("started: " + intent);
        // setup drives the activity through its creation lifecycle up to visible, as the system
        // would on start.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        show("screen", activity);
        return activity;
    }

    /** Waits for the activity that the app starts next. */
    private Intent nextIntent() throws Exception {
        Intent[] next = new Intent[1];
        // If nothing is started within 5000, next[0] stays null and is returned as such.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
        return next[0];
    }

    /** Does the user's action, then waits for the app's answer: a dialog, a toast or a started activity. Prints it. */
    private boolean answered(Runnable action) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        action.run();
        Intent[] started = new Intent[1];
        // A ProgressDialog does not count as an answer, so a download's progress bar keeps the
        // wait going until its outcome.
        boolean answered = waitFor(() -> ShadowToast.shownToastCount() > toasts
                || (started[0] = shadowOf(app).getNextStartedActivity()) != null
                || (ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)), 20000);
        // A new dialog is printed only while it still shows, so one dismissed in the meantime is
        // skipped.
        if (ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing())
            printDialog();
        if (ShadowToast.shownToastCount() > toasts)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        if (started[0] != null)
            System.out.println("started: " + started[0].getAction() + " " + started[0].getData() + " " + started[0].getType());
        if (!answered)
            System.out.println("no answer");
        return answered;
    }

    private void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        texts(dialog.getWindow().getDecorView(), texts);
        System.out.println("dialog: " + texts);
    }

    private static void click(AlertDialog dialog, int which) {
        System.out.println("click: " + dialog.getButton(which).getText());
        dialog.getButton(which).performClick();
        idle();
    }

    private static void show(String what, Activity activity) {
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        System.out.println(what + ": " + activity.getClass().getName() + " " + texts);
    }

    /**
     * Collects the text of shown, non-empty TextViews depth-first in child order, giving a
     * screen's texts top to bottom as laid out in the tree.
     */
    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
    }
}
