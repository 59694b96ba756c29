/*
 * Exercises the framework's HTTP, download, task, model and intent helpers under Robolectric
 * against a real HttpServer on a free local port. Every request is first recorded as a one-line
 * summary in requests and as raw bytes in bodies, then passed to whatever handler the test has
 * set, so each test sets handler and then checks what arrived. Download tests point
 * DownLoadManage.downLoadPath at temporary folders and register storage stats. They wait for
 * callbacks with AppTest.waitFor, which also runs the main looper.
 */
package com.renrelin.frame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.renrelin.frame.asyTask.BaseTask;
import com.renrelin.frame.asyTask.ModelTask;
import com.renrelin.frame.downLoad.DownLoadListenser;
import com.renrelin.frame.downLoad.DownLoadManage;
import com.renrelin.frame.downLoad.HttpDownLoad;
import com.renrelin.frame.httpUtils.HttpManage;
import com.renrelin.frame.httpUtils.HttpParam;
import com.renrelin.frame.httpUtils.HttpProgessLinstener;
import com.renrelin.frame.models.BaseModel;
import com.renrelin.frame.models.DownLoadModel;
import com.renrelin.frame.utils.IntentUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import static com.vallaRa.AppTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The framework's public calls against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Its 200,000 bytes are filled from a fixed seed, so every run serves the same content. Half
     * is exactly 100,000, the number the Range check expects.
     */
    private final byte[] data = new byte[200_000];
    /**
     * Server threads append to these lists while the test thread reads them, so copy-on-write
     * lists are used.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<byte[]> bodies = new CopyOnWriteArrayList<>();
    /**
     * Tests swap the handler mid-test, and pool threads read it, so volatile makes the new value
     * visible.
     */
    private volatile HttpHandler handler;
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws IOException {
        new Random(7).nextBytes(data);
        // Port 0 lets the system pick a free port, and the real port is read back for url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Fields are joined by single spaces in this order: method, URI, Content-Type, Cookie,
            // Range. Tests pick fields by position or suffix.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " Cookie:" + exchange.getRequestHeaders().getFirst("Cookie")
                    + " Range:" + exchange.getRequestHeaders().getFirst("Range"));
            // The body is read before the handler runs, so handlers never need to consume it.
            bodies.add(exchange.getRequestBody().readAllBytes());
            handler.handle(exchange);
        });
        // With a pool, each exchange gets its own thread, so an answer blocked on a latch does not
        // stall later requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        // Declaring the length makes a fixed-length answer, and closing the stream completes it.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The parameter keeps the default GET method.
     */
    private HttpParam param(String path) {
        HttpParam param = new HttpParam();
        param.setUrl(url + path);
        return param;
    }

    @Test
    public void requestsSendFormOrMultipartAndKeepTheCookie() throws Exception {
        handler = exchange -> {
            // The first answer sets a cookie, so the second request can show whether it is sent
            // back.
            exchange.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
            reply(exchange, 200, "好".getBytes(StandardCharsets.UTF_8));
        };
        HttpParam get = param("/get");
        get.getParams().put("name", "a b&c=d");
        // The reply is UTF-8, so equality shows the text was decoded with that charset.
        assertEquals("好", HttpManage.doHttpStr(context, get));
        // Space, ampersand and equals signs are percent-encoded, so the value stays one parameter.
        assertTrue(requests.get(0).startsWith("GET /get?name=a%20b%26c%3Dd "));

        HttpParam post = param("/post");
        post.setType("POST");
        // The bytes span 0 to 255, so they survive only if the part is carried as raw bytes rather
        // than text.
        byte[] file = {0, 1, 13, 10, 45, 45, (byte) 255};
        post.getParams().put("text", "hello");
        post.getParams().put("file", file);
        assertEquals("好", HttpManage.doHttpStr(context, post));
        // The second request carries the cookie from the first answer, so cookies persist across
        // calls.
        assertTrue(requests.get(1).contains(" Cookie:sid=42 "));
        // Field 2 is the whole Content-Type only because it contains no space. The boundary is
        // whatever follows the 9 characters "boundary=".
        String contentType = requests.get(1).split(" ")[2];
        Map<String, byte[]> parts = multipart(bodies.get(1), contentType.substring(contentType.indexOf("boundary=") + 9));
        assertEquals("hello", new String(parts.get("text")));
        assertArrayEquals(file, parts.get("file"));
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        // ISO-8859-1 maps each byte to one char and back unchanged, so binary parts keep their
        // exact bytes.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int content = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            // The preamble and the closing "--" piece have no header block or name, so they are
            // skipped.
            if (content > 0 && name.find())
                parts.put(name.group(1), part.substring(content + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    @Test
    public void answersProgressFailuresAndNoNetwork() {
        // Any path but /data gets 404 while still sending a body, so failure must come from the
        // status code, not an empty reply.
        handler = exchange -> reply(exchange, exchange.getRequestURI().getPath().equals("/data") ? 200 : 404, data);
        assertNull(HttpManage.doHttpStr(context, param("/missing")));
        // Both the text call and the byte call give null for a 404.
        assertNull(HttpManage.doHttpData(context, url + "/missing"));
        assertArrayEquals(data, HttpManage.doHttpData(context, url + "/data"));

        List<Object> heard = new CopyOnWriteArrayList<>();
        HttpParam param = param("/data");
        param.setLinstener(new HttpProgessLinstener() {
            public void beginProgess() { heard.add("begin"); }
            public void updateProgess(float progess) { heard.add(progess); }
            public void endProgess() { heard.add("end"); }
        });
        assertNotNull(HttpManage.doHttpStr(context, param));
        assertEquals("begin", heard.get(0));
        // The last update, 1.0, comes just before end.
        assertEquals(1.0f, heard.get(heard.size() - 2));
        assertEquals("end", heard.get(heard.size() - 1));
        // 0.5 must appear exactly, so progress is reported at a point where 100,000 of the 200,000
        // bytes have arrived.
        assertTrue(heard.contains(0.5f));

        // Removing the active network makes DeviceUtil.isNetworkAvailable false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int asked = requests.size();
        assertNull(HttpManage.doHttpStr(context, param));
        // No new request reaches the server, so the offline case returns null before connecting.
        assertEquals(asked, requests.size());
    }

    /** Serves data whole, or from a Range's start; the first whole answer waits on hold after half. */
    private HttpHandler ranges(CountDownLatch hold) {
        return exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // For example, "bytes=100000-200000" gives from = 100000. A request with no Range
            // starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().add("Connection", "close"); // no reuse of a connection left mid-answer
            // The declared length is always the full remainder, so a whole answer announces
            // 200,000 bytes but first sends only 100,000.
            exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, from, range == null ? data.length / 2 - from : data.length - from);
                out.flush();
                // Only a whole answer blocks on the latch, for up to 5 seconds, before sending the
                // second half. A client that stops in between has seen just the first half.
                if (range == null) {
                    hold.await(5, TimeUnit.SECONDS);
                    out.write(data, data.length / 2, data.length / 2);
                }
            } catch (InterruptedException | IOException e) {
                exchange.close();
            }
        };
    }

    /**
     * This list collects callbacks from every download a test starts, so later checks count the
     * total size or look at the last entry.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private HttpDownLoad downLoad(String path) {
        DownLoadModel model = new DownLoadModel();
        // Key "f" and suffix "bin" give the f.tmp and f.bin names checked below.
        model.setKey("f");
        model.setUrl(url + path);
        model.setSuffix("bin");
        HttpDownLoad downLoad = new HttpDownLoad(context, model);
        Thread caller = Thread.currentThread();
        downLoad.setOnDownLoadListenser(new DownLoadListenser() {
            // Any callback arriving on a thread other than the one that built the download is
            // recorded as "other thread", which the resume test forbids.
            void heard(String event) { events.add(Thread.currentThread() == caller ? event : "other thread"); }
            public void beginDownLoad(DownLoadModel m) { heard("begin"); }
            public void upDateDownLoad(DownLoadModel m) { heard("update"); }
            public void pauseDownLoad(DownLoadModel m) { heard("pause"); }
            public void endDownLoad(DownLoadModel m) { heard("end"); }
            public void errDownLoad(DownLoadModel m) { heard("err"); }
        });
        return downLoad;
    }

    private String last() {
        // An empty string before any event lets the waitFor conditions compare without an index
        // error.
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    @Test
    public void downLoadStopsAndResumes() throws Exception {
        File dir = Files.createTempDirectory("down").toFile();
        DownLoadManage.downLoadPath = dir + "/";
        // Without these stats the downLoadErrs test shows a download ending in err even when the
        // server answers normally.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        CountDownLatch hold = new CountDownLatch(1);
        handler = ranges(hold);
        HttpDownLoad downLoad = downLoad("/f");
        File tmp = new File(dir, "f.tmp");
        downLoad.start();
        // The temp file reaching exactly 100,000 bytes shows data is written to f.tmp as it
        // arrives.
        assertTrue(waitFor(() -> tmp.length() == data.length / 2, 5000));
        // stop runs before the latch opens, so the second half is sent only after stopping, and
        // the download must pause instead of writing it.
        downLoad.stop();
        hold.countDown();
        assertTrue(waitFor(() -> events.contains("pause"), 5000));
        // After the pause, the temp file still holds only the first half.
        assertEquals(data.length / 2, tmp.length());

        downLoad.start();
        assertTrue(waitFor(() -> events.contains("end"), 5000));
        // The resumed request starts at the temp file's length, 100,000.
        assertTrue(requests.get(1).endsWith("Range:bytes=100000-200000"));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "f.bin").toPath()));
        // When done, f.bin holds all 200,000 bytes and f.tmp is gone.
        assertFalse(tmp.exists());
        assertEquals("begin", events.get(0));
        assertTrue(events.contains("update"));
        // Every callback ran on the test thread, which drives the main looper inside waitFor.
        assertFalse(events.contains("other thread"));

        // A 10-byte leftover temp file makes the next start ask for a range from 10.
        Files.write(tmp.toPath(), new byte[10]);
        // This handler ignores Range and answers 200 with the whole body.
        handler = exchange -> reply(exchange, 200, data);
        downLoad.start();
        assertTrue(waitFor(() -> !tmp.exists(), 5000));
        // The result still matches exactly, so a 200 answer to a ranged request restarts from zero
        // instead of appending to the 10 leftover bytes.
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "f.bin").toPath()));
    }

    @Test
    public void downLoadErrs() throws Exception {
        // A latch already at zero lets whole answers finish without waiting.
        handler = ranges(new CountDownLatch(0));
        // With no download folder set, the start must fail.
        DownLoadManage.downLoadPath = null;
        downLoad("/f").start();
        assertTrue(waitFor(() -> last().equals("err"), 5000));

        DownLoadManage.downLoadPath = Files.createTempDirectory("down") + "/";
        // A folder now exists, but this test registers no storage stats, so the start still fails.
        downLoad("/f").start();
        // A total of two with err last means each failing start added exactly one event, err, with
        // no begin before it.
        assertTrue(waitFor(() -> events.size() == 2 && last().equals("err"), 5000));

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        handler = exchange -> reply(exchange, 404, data);
        downLoad("/f").start();
        // With the folder and stats in place, a 404 alone still yields a single err.
        assertTrue(waitFor(() -> events.size() == 3 && last().equals("err"), 5000));
    }

    @Test
    public void modelTaskRetriesThenFillsTheModelOrFails() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The trace: requests 1 and 2 get 404, request 3 gets 200, and requests 4 and 5 get 404
        // again.
        handler = exchange -> reply(exchange, asked.incrementAndGet() == 3 ? 200 : 404, "{\"name\":\"n\"}".getBytes());
        List<Object> results = new CopyOnWriteArrayList<>();
        BaseTask.OnFinishTaskListener listener = new BaseTask.OnFinishTaskListener() {
            public void update(int process) { }
            public void success(Object value) { results.add(value); }
            public void fail(BaseTask.RemoteTaskException e) { results.add(e); }
        };
        // A set-up Activity is used instead of the application context, because the progress
        // dialog needs an activity window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Item item = new Item();
        // The tasks run one after the other, so the first takes requests 1 to 3 and fills item,
        // and the second uses up requests 4 and 5 and fails.
        for (ModelTask task : new ModelTask[]{new ModelTask(param("/m"), activity, item, 3), new ModelTask(param("/m"), activity, null, 2)}) {
            task.setOnFinishTaskListener(listener);
            task.execute();
            // The dialog is already showing here because execute runs onPreExecute on the calling
            // thread.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The dialog closes only after onPostExecute, which runs when waitFor idles the main
            // looper.
            assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        }
        // success receives the very model instance passed in, not a copy.
        assertSame(item, results.get(0));
        assertEquals("n", item.name);
        assertTrue(results.get(1) instanceof BaseTask.RemoteTaskException);
        // Five requests means the first task stopped retrying at its first success, and the second
        // made both of its attempts.
        assertEquals(5, asked.get());
    }

    /**
     * setDatas fills fields through these setters, and the tests read the public fields directly.
     */
    public static class Item extends BaseModel {
        public String name, distance;
        public void setName(String name) { this.name = name; }
        public void setDistance(String distance) { this.distance = distance; }
        public String getDistance() { return distance; }
    }

    @Test
    public void setDatasFillsStringSetters() {
        Item item = new Item();
        // The number 3 lands in the String setter as "3". The empty and unknown keys are ignored,
        // and key fills the inherited key field.
        item.setDatas("{\"name\":\"a\",\"\":1,\"unknown\":2,\"distance\":3,\"key\":\"k\"}");
        assertEquals("a", item.name);
        assertEquals("3", item.distance);
        assertEquals("k", item.getKey());
        // Text that is not JSON leaves the fields unchanged and throws nothing.
        item.setDatas("not json");
        assertEquals("a", item.name);
    }

    @Test
    public void intentsCarryModelsAndStartInstalls() {
        DownLoadModel model = new DownLoadModel();
        model.setKey("k");
        model.setUrl("http://127.0.0.1/a.apk");
        model.setSuffix("apk");
        model.setTotalSize(10);
        model.setCurrSize(4);
        model.setVelocity(2);
        Intent intent = new Intent();
        IntentUtil.putExtraModel(intent, model);
        DownLoadModel copy = (DownLoadModel) IntentUtil.getExtraModel(intent);
        // Every field, including the inherited key and all three longs, survives the round trip
        // through the Intent.
        assertEquals(Arrays.asList("k", "http://127.0.0.1/a.apk", "apk", 10L, 4L, 2L), Arrays.asList(copy.getKey(),
                copy.getUrl(), copy.getSuffix(), copy.getTotalSize(), copy.getCurrSize(), copy.getVelocity()));
        // The IntentUtil tag has no log entries, so copying this model raised no warning.
        assertTrue(ShadowLog.getLogsForTag("IntentUtil").isEmpty());
        Item item = new Item();
        item.setDistance("5");
        IntentUtil.putExtraModel(intent = new Intent(), item);
        // A model class defined outside the framework round-trips its distance too.
        assertEquals("5", ((Item) IntentUtil.getExtraModel(intent)).distance);

        // Starting another activity needs only a built activity, not one that has been set up.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        IntentUtil.installApk(activity, new File("/sdcard/a.apk"));
        // Robolectric records started activities on the application, so each one is read from
        // there in order.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("/sdcard/a.apk", install.getData().getPath());
        IntentUtil.uninstallApk(activity, "com.vallaRa");
        Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // Uninstalling targets a package: URI naming the package.
        assertEquals("package:com.vallaRa", uninstall.getDataString());
    }
}
