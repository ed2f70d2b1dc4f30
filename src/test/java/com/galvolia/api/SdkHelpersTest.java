/*
 * Exercises the SDK's Java-side helpers under Robolectric: profile data with local overrides,
 * encoded date-time formatting, a bounded job queue, bitmap scaling and caching, form, multipart
 * and resumable HTTP transfers, file copying, the permission activity and the crash logger. Tests
 * that format dates or ask for permissions first call initEngine, which initialises the Galvolia
 * singleton with the Robolectric application. Each HTTP test binds a JDK HttpServer to a free
 * loopback port and stops it in a finally block. The crash-logger test puts back the previous
 * default uncaught-exception handler so later tests run with it.
 */
package com.galvolia.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;


import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/** The SDK's jobs that run without the native engine. */
@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {

    /** Loads the engine stand-in once for the whole test run: Galvolia keeps it for the process. */
    static void initEngine() {
        // Several tests call this, so init runs again with the same application each time.
        Galvolia.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void profileDataKeepsValuesTypesAndLocalOverrides() throws Exception {
        ProfileData data = new ProfileData();
        data.putStringIfChanged("name", "Ann");
        // Stored as a long, yet read back through getInt below.
        data.putLongIfChanged("age", 40);
        data.putBoolIfChanged("vip", true);
        assertTrue(data.isChanged());
        assertEquals("Ann", data.getString("name", "x"));
        assertEquals(40, data.getInt("age", 0));
        assertTrue(data.getBoolean("vip", false));
        assertEquals(1.5, data.getDouble("none", 1.5), 0);
        // Value type 1 marks a key held in the data itself and 0 an absent key; after a local
        // override the same key reports 2.
        assertEquals(1, data.getValueType("name"));
        assertEquals(0, data.getValueType("none"));

        ProfileData local = new ProfileData();
        // With local data attached, puts go into the local object and reads prefer it, so "Bo" is
        // written to local and read back through data.
        data.setLocalData(local);
        data.putStringIfChanged("name", "Bo");
        assertEquals("Bo", local.getString("name", null));
        assertEquals(2, data.getValueType("name"));
        assertEquals("Bo", data.getString("name", null));
        // An empty string drops the local override, so the read falls back to "Ann" from the base
        // data.
        data.putStringIfChanged("name", "");
        assertEquals("Ann", data.getString("name", null));

        data.setLocalData(null);
        // Prefix "a" removes "age" but leaves "name", which then survives a JSON round trip.
        data.removeKeysWithPrefix("a");
        assertEquals(0, data.getValueType("age"));
        assertEquals("Ann", new ProfileData(data.toJson()).getValue("name"));
    }

    @Test
    public void profileDataWritesTheLocalDataAndCountsPrefixRemovals() throws Exception {
        ProfileData data = new ProfileData("{\"lat\":1.5,\"m_im_0\":\"a\"}");
        ProfileData local = new ProfileData();
        data.setLocalData(local);
        // The base already holds lat 1.5, yet the write still reaches the local data, so an equal
        // base value does not skip it.
        data.putDoubleIfChanged("lat", 1.5);
        assertEquals(1.5, local.getDouble("lat", 0), 0);

        data.setLocalData(null);
        // Clearing the flag first proves that removing m_im_0 alone marks the data changed.
        data.setChanged(false);
        data.removeKeysWithPrefix("m_im_");
        assertTrue(data.isChanged());
    }

    @Test
    public void dateTimeFormatsDecodedFields() {
        initEngine();
        // 2024-03-05 14:30:10: one byte a field, sec from bit 16, year - 2000 at bit 56
        long encoded = (24L << 56) | (3L << 48) | (5L << 40) | (14L << 32) | (30L << 24) | (10L << 16) | 2;
        GalvoliaDateTime dt = new GalvoliaDateTime();
        // Takes both the millisecond time and the encoded fields and returns true when it accepts
        // them.
        assertTrue(dt.setEncodedTimestamp(1709649010000L, encoded));
        assertEquals("14:30:10", dt.getTime(true));
        assertEquals("14:30", dt.getTime(false));
        // true gives month-first with the short month name, false gives day-first; the last flag
        // switches to the short numeric form, here 3/5/24.
        assertEquals("Mar 05, 2024", dt.getDate(true, null, null, false));
        assertEquals("05 Mar 2024", dt.getDate(false, null, null, false));
        assertEquals("3/5/24", dt.getDate(true, null, null, true));
        // A fresh instance with no time set reports itself invalid.
        assertFalse(new GalvoliaDateTime().isValid());
    }

    @Test
    public void dateTimeDecodesATimestampAssignedDirectly() {
        initEngine();
        GalvoliaDateTime dt = new GalvoliaDateTime();
        // Setting the field directly, without the encoded form, must still give the same time text
        // as the constructor.
        dt.ts = 1709649010000L;
        assertEquals(new GalvoliaDateTime(dt.ts).getTime(true), dt.getTime(true));
        assertTrue(dt.getDate(true, null, null, false).endsWith(", 2024"));
    }

    static class Jobs implements JobQueue.JobListener<String> {
        final List<String> log = new ArrayList<>();
        /**
         * Both callbacks return the result of List.add, which is true, so every job is reported as
         * handled.
         */
        public boolean Galvolia_onJobExecute(String job) { return log.add("run " + job); }
        public boolean Galvolia_onJobAbort(String job) { return log.add("abort " + job); }
    }

    @Test
    public void jobQueueLimitsActiveAndPendingJobs() {
        Jobs jobs = new Jobs();
        // With limits of one and one, a runs, b waits and c is refused; finishing a starts b,
        // which shows up as "run b".
        JobQueue<String> q = new JobQueue<>(1, 1, jobs);
        assertTrue(q.submit("a"));
        assertTrue(q.submit("b"));
        assertFalse(q.submit("c"));
        q.onJobFinished("a");
        // MODE_FORCE accepts d and runs it at once, even while b is active.
        assertTrue(q.enqueue("d", JobQueue.MODE_FORCE));
        assertTrue(q.cancel("b"));
        // Cancelling an unknown job returns false and logs nothing.
        assertFalse(q.cancel("x"));
        assertEquals(List.of("run a", "run b", "run d", "abort b"), jobs.log);
    }

    @Test
    public void jobQueueAbortsItsActiveJobsThroughItsOwnListener() {
        // The list lets the anonymous listener reach the queue, which is built only after the
        // listener.
        List<JobQueue<String>> queue = new ArrayList<>();
        Jobs jobs = new Jobs() {
            public boolean Galvolia_onJobAbort(String job) {
                // Finishes the job from inside the abort callback, so clearPending must cope with
                // its own state changing during the loop.
                queue.get(0).onJobFinished(job);
                return super.Galvolia_onJobAbort(job);
            }
        };
        // With this constructor's limits, both a and b start at once, as the log shows.
        queue.add(new JobQueue<>(jobs));
        Jobs other = new Jobs();
        // A second queue with its own listener must not be touched when the first one clears;
        // checked at the end.
        new JobQueue<String>(other);
        queue.get(0).submit("a");
        queue.get(0).submit("b");
        // true makes clearPending abort the active jobs too, in submission order.
        queue.get(0).clearPending(true);
        assertEquals(List.of("run a", "run b", "abort a", "abort b"), jobs.log);
        assertTrue(other.log.isEmpty());
    }

    @Test
    public void bitmapHelpersScaleCropAndCache() throws Exception {
        Bitmap src = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // To fill 100x100 from 400x300, a centred 300x300 square is taken: left (400-300)/2 = 50,
        // right 350.
        assertEquals(new Rect(50, 0, 350, 300), BitmapScaler.computeCropRect(400, 300, 100, 100, BitmapScaler.ScaleMode.CROP));
        // A sample size of 4 gives 400/4 = 100 by 300/4 = 75, which fits inside 100x100.
        assertEquals(4, BitmapScaler.computeSampleSize(400, 300, 100, 100, BitmapScaler.ScaleMode.FIT));

        BitmapScaler.ImageInfo info = new BitmapScaler.ImageInfo();
        // The longer side becomes 100 and the 4:3 ratio is kept, so the result is 100x75, and info
        // records the resize.
        Bitmap fit = BitmapScaler.scaleBitmap(src, 100, BitmapScaler.ScaleMode.FIT, info);
        assertEquals(100, fit.getWidth());
        assertEquals(75, fit.getHeight());
        assertTrue(info.resized);
        // A target larger than the source returns the same instance, with no upscaling.
        assertSame(src, BitmapScaler.scaleBitmap(src, 1000, BitmapScaler.ScaleMode.FIT, null));

        File file = File.createTempFile("img", ".png");
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Even in CROP mode the longer side is held to 200, giving 200x150 with no crop.
        Bitmap side = BitmapScaler.decodeScaledToSide(file.getPath(), 200, BitmapScaler.ScaleMode.CROP, info);
        assertEquals(200, side.getWidth());
        assertEquals(150, side.getHeight());

        RoundImageDrawable round = new RoundImageDrawable(src);
        assertEquals(400, round.getIntrinsicWidth());
        assertSame(src, round.getBitmap());

        BitmapCache cache = new BitmapCache();
        // The key and the boolean together select the entry, so the same key with false misses.
        cache.putBitmap("k", true, src);
        assertSame(src, cache.getBitmap("k", true));
        assertNull(cache.getBitmap("k", false));
        // Putting null clears the entry.
        cache.putBitmap("k", true, null);
        assertNull(cache.getBitmap("k", true));
    }

    @Test
    public void roundImageDrawableWithoutABitmapIsEmpty() {
        RoundImageDrawable round = new RoundImageDrawable(null);
        // With no bitmap the intrinsic width is 0.
        assertEquals(0, round.getIntrinsicWidth());
        assertNull(round.getBitmap());
    }

    @Test
    public void httpUtilsPostsAFormToALocalServer() throws Exception {
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/form", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The reply echoes the method and raw body so the test can check both.
            byte[] reply = ("got " + exchange.getRequestMethod() + " " + new String(body, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            Bundle params = new Bundle();
            params.putString("name", "a b");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/form";
            // postForm sends a POST with a URL-encoded body, the space becoming '+', and returns
            // the response body as a string.
            assertEquals("got POST name=a+b", HttpUtils.postForm(url, params));
            // When the connection fails, postForm returns null rather than throwing.
            assertNull(HttpUtils.postForm("http://127.0.0.1:1/none", params));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedFileCopyKeepsTheSource() throws Exception {
        File src = File.createTempFile("src", ".txt");
        Files.write(src.toPath(), "data".getBytes(StandardCharsets.UTF_8));
        File dst = Files.createTempDirectory("dst").toFile();   // a folder: no file can be written there
        // With the last argument true the copy fails with IOException, and the source file must
        // still exist afterwards.
        assertThrows(IOException.class, () -> GalvoliaUtils.copyRecursive(src, dst, true));
        assertTrue(src.exists());
    }

    @Test
    public void httpUtilsUploadsMultipartToALocalServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            // Echoing the raw request body lets the test inspect the multipart encoding itself.
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Captured so the check below can show the uploads leave the global HTTPS verifier and
        // redirect setting unchanged.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        File file = File.createTempFile("upload", ".txt");
        try {
            Files.write(file.toPath(), "xyz".getBytes(StandardCharsets.UTF_8));
            Bundle params = new Bundle();
            params.putString("a", "1");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
            String posted = HttpUtils.postMultipart(url, params, "log", "log.txt", "xyz".getBytes(StandardCharsets.UTF_8));
            // Reads the file from its path and sends it with the same form field as the multipart
            // post.
            String uploaded = HttpUtils.uploadFile(null, file.getPath(), url, params, "file", null);
            for (String body : new String[]{posted, uploaded}) {
                assertTrue(body.contains("name=\"a\"") && body.contains("xyz"));
                // The first "--*****--" is also the last thing in the body, so the closing
                // boundary appears once and nothing follows it.
                assertEquals(body.length() - "--*****--".length(), body.indexOf("--*****--"));
            }
            assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
            assertTrue(HttpURLConnection.getFollowRedirects());
        } finally {
            server.stop(0);
            file.delete();
        }
    }

    @Test
    public void httpUtilsDownloadStartsAgainWhenTheServerSendsTheWholeFile() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            byte[] reply = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        File file = new File(Files.createTempDirectory("download").toFile(), "file.txt");
        try {
            // A partial ".inprogress" file holding "hel" comes before the download; the server
            // ignores it and sends the full file with 200.
            Files.write(new File(file.getPath() + ".inprogress").toPath(), "hel".getBytes(StandardCharsets.UTF_8));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
            // The result 5 is the full length, and the file holds "hello" rather than "helhello",
            // so the partial data was dropped.
            assertEquals(5, HttpUtils.downloadWithRetry(null, url, file.getPath(), 2, null));
            assertEquals("hello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void permissionActivityReportsTheResult() {
        initEngine();
        Application app = RuntimeEnvironment.getApplication();
        List<String> got = new ArrayList<>();
        GalvoliaPermissionsListener listener = (code, result, granted, denied) -> got.add(code + " " + result + " " + granted + " " + denied);

        // The permission is not yet granted, so the call returns false and starts
        // GalvoliaPermissionsActivity, whose intent is taken from the shadow below.
        assertFalse(GalvoliaPermissionsActivity.acquirePermission(app, listener, Manifest.permission.ACCESS_FINE_LOCATION, true, 100));
        ActivityController<GalvoliaPermissionsActivity> controller = Robolectric.buildActivity(
                GalvoliaPermissionsActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
        // Delivers a denial for request code 100 straight to the activity.
        controller.get().onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The listener gets the code, false, a granted count of 0 and the denied permissions.
        assertEquals(List.of("100 false 0 [android.permission.ACCESS_FINE_LOCATION]"), got);
        assertTrue(controller.get().isFinishing());

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once granted, the call returns true and reports 1 granted with a null denied list.
        assertTrue(GalvoliaPermissionsActivity.acquirePermission(app, listener, Manifest.permission.ACCESS_FINE_LOCATION, true, 101));
        assertEquals("101 true 1 null", got.get(1));
    }

    @Test
    public void crashLoggerWritesTheLogFile() throws Exception {
        File dir = Files.createTempDirectory("crash").toFile();
        List<String> signatures = new ArrayList<>();
        // Installing replaces the default uncaught-exception handler; the listener records each
        // crash signature.
        CrashLogger.install("token", dir.getPath(), "com.galvolia", new CrashLogger.CrashLogListener() {
            public boolean onCrashLogs(String signature, String exceptionStack) { return signatures.add(signature); }
            public void onCrashLogsCompleted() { }
        });
        try {
            // Logs the exception directly, without it being thrown.
            CrashLogger.logCrash(Thread.currentThread(), new IllegalStateException("boom"));
            String log = new String(Files.readAllBytes(new File(dir, "crashlog.txt").toPath()), StandardCharsets.UTF_8);
            assertTrue(log.contains("GalvoliaCrashLog"));
            assertTrue(log.contains("java.lang.IllegalStateException: boom"));
            // Each signature is 32 characters long.
            assertEquals(32, signatures.get(0).length());
            // The header built for "app" is 256 elements long.
            assertEquals(256, CrashLogger.buildLogHeader("app").length);
        } finally {
            // Restores the handler that install replaced, so later tests in the same JVM keep the
            // usual behaviour.
            Thread.setDefaultUncaughtExceptionHandler(CrashLogger.getPreviousHandler());
        }
    }
}
