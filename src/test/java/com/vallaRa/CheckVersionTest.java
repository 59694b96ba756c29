/*
 * Runs the More tab's update check under Robolectric against an HttpServer on a free loopback
 * port, whose answers each test sets through the static fields: answer for paths under /common/,
 * apk for every other path. The static block starts the server and publishes its address as
 * server.url before any test runs, so the app under test contacts it. openMoreTab opens the tab,
 * mounts storage and signs the installed app with key "a". check and update then click through the
 * flow and wait for the toast, dialog or started intent that answers it. signedApk makes keys and
 * signed APKs with the JDK's keytool and jarsigner.
 */
package com.vallaRa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.vallaRa.activitys.MainActivityGroup;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.vallaRa.AppTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The More tab's 检查更新 against a version server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CheckVersionTest {
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    private static volatile String answer;
    /**
     * Path of the file served for any path outside /common/; null makes the handler answer 404.
     */
    private static volatile String apk;
    private static final String URL;
    /**
     * Temporary directory made on the first signedApk call and shared by every test in the JVM, so
     * each key is generated once.
     */
    private static Path keys;

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = exchange.getRequestURI().getPath().startsWith("/common/") ? answer.getBytes()
                        : apk == null ? null : Files.readAllBytes(Path.of(apk));
                // A null body gives 404 and an empty one 204, both sent with length -1, which
                // means no response body; otherwise 200 with the exact length. For example, the
                // empty temp file in updateSignedOtherwiseOrNotDownloadedIsRefused yields a
                // bodiless 204.
                exchange.sendResponseHeaders(body == null ? 404 : body.length == 0 ? 204 : 200, body == null || body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null)
                        out.write(body);
                }
            });
            server.start();
            URL = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("server.url", URL);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private MainActivityGroup main;

    @Before
    public void openMoreTab() throws Exception {
        main = AppTest.startMain();
        // Tag "3" selects the More tab in the footer.
        main.findViewById(R.id.footer_layout).findViewWithTag("3").performClick();
        // Downloads need mounted storage; noStorageForTheDownload overrides this with
        // MEDIA_REMOVED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The installed app gets key "a"'s certificates, so only an update signed with "a" matches
        // it.
        ShadowApkPackageManager.signInstalledApp(RuntimeEnvironment.getApplication(), signedApk("a"));
    }

    /** The app's own package signed with the named key; the key is made on first use. */
    static String signedApk(String key) throws Exception {
        if (keys == null)
            keys = Files.createTempDirectory("keys");
        Path apk = keys.resolve(key + ".apk");
        // The same key name always returns the same file, so the second signedApk("a") in the
        // first test compares against the very bytes that were served.
        if (!Files.exists(apk)) {
            String store = keys.resolve(key + ".p12").toString();
            // The -dname argument keeps keytool from prompting for the certificate's subject.
            jdkTool("keytool", "-genkeypair", "-keystore", store, "-storetype", "PKCS12", "-storepass", "secret",
                    "-alias", key, "-keyalg", "RSA", "-dname", "CN=" + key);
            // The app's own built package is copied, so the signed archive is the app itself under
            // a different key.
            Files.copy(Path.of("target/aapt/resources.apk"), apk);
            jdkTool("jarsigner", "-keystore", store, "-storepass", "secret", apk.toString(), key);
        }
        return apk.toString();
    }

    /**
     * Runs the tool from java.home/bin, so nothing depends on PATH. Output is discarded to keep
     * the pipe from blocking, and a nonzero exit fails the test instead of leaving an unsigned
     * file.
     */
    private static void jdkTool(String tool, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", tool).toString();
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    /**
     * appPath always points at URL/update.apk, which the handler serves from apk because it lies
     * outside /common/.
     */
    private static String json(int code, String msg, String version) {
        return "{\"error\":{\"err_code\":" + code + ",\"err_msg\":\"" + msg + "\"},\"obj\":{\"appVersion\":\""
                + version + "\",\"appPath\":\"" + URL + "/update.apk\"}}";
    }

    /** Clicks 检查更新 and gives the toast or the offer's message that answers it. */
    private String check(String serverAnswer) throws Exception {
        answer = serverAnswer;
        // The previous dialog and toast count are captured first, so that only an answer that
        // appears after the click counts.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        int toasts = ShadowToast.shownToastCount();
        AppTest.current(main).findViewById(R.id.btn).performClick();
        // The wait ends on either a new toast or a different latest dialog; the toast wins when
        // both appear.
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts || ShadowAlertDialog.getLatestAlertDialog() != before, 10000));
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast()
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Accepts the offer of an update served from the given APK; gives the install intent, or null after a toast. */
    private Intent update(String served) throws Exception {
        apk = served;
        // Version 1.1 must be offered here, while 1.0 gives 已是最新版本 in answersWithoutUpdate.
        assertEquals("是否更新？", check(json(0, "", "1.1")));
        int toasts = ShadowToast.shownToastCount();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // started[0] is assigned only inside the condition, so it stays null when a toast ends the
        // wait first, and update then returns null.
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts
                || (started[0] = shadowOf(main.getApplication()).getNextStartedActivity()) != null, 10000));
        return started[0];
    }

    @Test
    public void newerVersionSignedWithSameKeyIsDownloadedAndInstalled() throws Exception {
        Intent install = update(signedApk("a"));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's data path locates the downloaded copy, whose bytes must equal the
        // served APK.
        File file = new File(install.getData().getPath());
        assertArrayEquals(Files.readAllBytes(Path.of(signedApk("a"))), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void updateSignedOtherwiseOrNotDownloadedIsRefused() throws Exception {
        // Four refusals are checked in turn: an APK signed with key "b", the unsigned
        // resources.apk, no file (404), and an empty file (204).
        for (String served : new String[]{signedApk("b"), "target/aapt/resources.apk", null, Files.createTempFile("empty", ".apk").toString()}) {
            assertNull(update(served));
            assertEquals("版本更新异常，请检测网络后重试！", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void answersWithoutUpdate() throws Exception {
        // Equal version 1.0 and err_code 1 with an older version both report no update. err_code 2
        // shows err_msg, and unparsable "<html>" shows the fetch-failure toast, none of which
        // closes main.
        assertEquals("已是最新版本", check(json(0, "", "1.0")));
        assertEquals("已是最新版本", check(json(1, "", "0.9")));
        assertEquals("版本已停用", check(json(2, "版本已停用", "1.1")));
        assertEquals("获取更新数据失败！", check("<html>"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void versionsCompareByNumber() throws Exception {
        // With the installed version set to 1.9, a text comparison would rank "1.10" below it; the
        // offer shows the parts compare as numbers, and "1.9.0" counts as equal.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo("com.vallaRa").versionName = "1.9";
        assertEquals("是否更新？", check(json(0, "", "1.10")));
        assertEquals("已是最新版本", check(json(0, "", "1.9.0")));
    }

    @Test
    public void errorCodeMinusOneClosesMain() throws Exception {
        // err_code -1 shows err_msg and finishes both main and its current tab activity.
        assertEquals("请重新登录", check(json(-1, "请重新登录", "1.1")));
        assertTrue(main.isFinishing());
        assertTrue(AppTest.current(main).isFinishing());
    }

    @Test
    public void noStorageForTheDownload() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("是否更新？", check(json(0, "", "1.1")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AppTest.idle runs the pending work instead of polling, since the toast follows the click
        // directly.
        AppTest.idle();
        assertEquals("请检查ＳＤ卡是否存在，或内存大小不足，或者是否被连上电脑被占用！", ShadowToast.getTextOfLatestToast());
    }
}
