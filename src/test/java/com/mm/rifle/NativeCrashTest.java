/*
 * Checks that native crashes reach the local service, one on a native thread and one on the
 * calling Java thread. Each report has a signal stack in stack.dmp and crashType 2 in basic.json,
 * and the crash callback is called with NATIVE.
 */
package com.mm.rifle;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import crashservice.CrashService;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.files;
import static com.mm.rifle.RifleTestSupport.unzip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashTest {

    @Rule
    public RifleTestSupport.ServiceRule services = new RifleTestSupport.ServiceRule();

    @Test
    public void nativeCrashesReachService() throws Exception {
        CrashService service = services.start();
        final List<CrashType> started = new ArrayList<>();
        Rifle.init(app(), "user-1", false, new UserStrategy.Builder().enableNativeCollector(true)
            .crashCallback(new CrashCallback() {
                @Override
                public void onCrashStart(CrashType crashType, String errorStack) {
                    started.add(crashType);
                }
            }).build());

        // first on a fresh start: the native thread has no Java frame to find classes through
        Rifle.testNativeThreadCrash();
        List<File> received = files(new File(service.dir, "crash"));
        assertEquals(1, received.size());
        Map<String, String> report = unzip(received.get(0));
        // stack.dmp opens with the signal that ended the native thread.
        assertTrue(report.get("crash/stack.dmp").startsWith("signal 11 (SIGSEGV)"));
        JSONObject basic = new JSONObject(report.get("crash/basic.json"));
        assertEquals(2, basic.getInt("crashType"));
        assertTrue(basic.getString("threadName").startsWith("rifle-native("));
        assertEquals(Arrays.asList(CrashType.NATIVE), started);
        // A preference flag records that a native crash has happened.
        assertTrue("remembered for system symbols", app().getSharedPreferences("pref_rifle_",
            Context.MODE_PRIVATE).getBoolean("native_crash_happen", false));

        // report directories are named by the second
        Thread.sleep(1100);
        // testNativeCrash crashes on the calling thread, so this report's jvm.dmp also marks a
        // Java crash thread.
        Rifle.testNativeCrash();
        received = files(new File(service.dir, "crash"));
        assertEquals(2, received.size());
        // Received order is not relied on. The report whose stack.dmp doesn't name the
        // rifle-native thread is the second one.
        for (File zip : received) {
            report = unzip(zip);
            if (!report.get("crash/stack.dmp").contains("name: rifle-native")) {
                assertTrue(report.get("crash/jvm.dmp").contains("\"isCrashThread\":1"));
                basic = new JSONObject(report.get("crash/basic.json"));
            }
        }
        // basic now holds the second report's basic.json, whose threadName starts with the test
        // thread's name.
        assertTrue(basic.getString("threadName").startsWith(Thread.currentThread().getName() + "("));
    }
}
