/*
 * Checks the full path of an uncaught Java exception. Rifle's handler calls the crash callback,
 * writes basic.json and jvm.dmp, zips the report into the uploading directory, then passes the
 * throwable on to the handler the app set before init.
 */
package com.mm.rifle;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.files;
import static com.mm.rifle.RifleTestSupport.unzip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JavaCrashTest {

    public static class HomeActivity extends Activity {
    }

    @Test
    public void uncaughtExceptionLeavesReport() throws Exception {
        // A closed port, so the upload fails and the zip stays in the uploading directory.
        RifleTestSupport.pointServicesAt("127.0.0.1:1");
        final List<Throwable> appHandled = new ArrayList<>();
        // Set before init, so Rifle's handler forwards to it after writing the report.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> appHandled.add(throwable));
        final List<CrashType> started = new ArrayList<>();
        UserStrategy strategy = new UserStrategy.Builder().enableNativeCollector(false)
            .crashCallback(new CrashCallback() {
                @Override
                public void onCrashStart(CrashType crashType, String errorStack) {
                    started.add(crashType);
                }
            }).build();
        Rifle.init(app(), "user-1", false, strategy);
        Rifle.putUserKeyValue("level", "7");
        // Resumed so that the report names HomeActivity as the current page.
        Robolectric.buildActivity(HomeActivity.class).create().start().resume();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The outer exception wraps an IOException. jvm.dmp names the innermost cause as
                // crashName and lists it in a "Caused by" entry.
                throw new IllegalStateException("outer", new IOException("inner"));
            }
        }, "worker-1");
        thread.start();
        // join returns once the uncaught handler chain has run on worker-1, so the report is on
        // disk by then.
        thread.join();

        // no service: the report waits in uploading/ as a zip of its directory
        List<File> zips = files(CrashUtils.getUploadingDir());
        assertEquals(1, zips.size());
        Map<String, String> report = unzip(zips.get(0));
        JSONObject basic = new JSONObject(report.get("crash/basic.json"));
        assertEquals(1, basic.getInt("crashType"));
        assertTrue(basic.getString("threadName").startsWith("worker-1("));
        assertEquals("user-1", basic.getString("userId"));
        assertEquals("7", basic.getJSONObject("userAttributes").getString("level"));
        assertEquals(HomeActivity.class.getName(), basic.getString("completePageName"));
        // jvm.dmp is a JSON array of threads, and its first entry is the crashing thread.
        JSONObject crashThread = new JSONArray(report.get("crash/jvm.dmp")).getJSONObject(0);
        assertEquals("worker-1", crashThread.getString("threadName"));
        assertEquals(1, crashThread.getInt("isCrashThread"));
        assertEquals("the root cause", IOException.class.getName(), crashThread.getString("crashName"));
        assertTrue(crashThread.getJSONArray("stackList").toString().contains("Caused by:java.io.IOException(inner)"));
        assertEquals(Collections.singletonList(CrashType.JAVA), started);
        assertEquals("then the app's own handler", "outer", appHandled.get(0).getMessage());
    }
}
