/*
 * Checks Rifle.reportException with a plain exception and with a built RifleException. Each call
 * leaves a directory under crash/exception/, whose basic.json and jvm.dmp are read back. The call
 * made before init must neither throw nor stop the later reports.
 */
package com.mm.rifle;

import com.mm.rifle.exception.RifleException;
import com.mm.rifle.exception.RifleExceptionType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.basicInfo;
import static com.mm.rifle.RifleTestSupport.read;
import static com.mm.rifle.RifleTestSupport.reportAndWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportExceptionTest {

    @Test
    public void reportedExceptionsLeaveReports() throws Exception {
        RifleTestSupport.pointServicesAt("127.0.0.1:1");
        Rifle.reportException(new IllegalStateException("before init"));
        Rifle.init(app(), "user-1", false, new UserStrategy.Builder().enableNativeCollector(false).build());

        // reportAndWait returns the next directory once its jvm.dmp exists. It sleeps 1.1 s before
        // a second report because directory names only change by the second.
        File thrown = reportAndWait(() -> Rifle.reportException(new IllegalStateException("x")));
        RifleException built = new RifleException.Builder(RifleExceptionType.JAVA).name("LuaError")
            .reason("nil value").callStack("main.lua:3", "init.lua:1").build();
        File report = reportAndWait(() -> Rifle.reportException(built));

        JSONObject info = basicInfo(thrown).getJSONObject("exceptionInfo");
        // A plain exception is category 1 and has no name field. Its thread and class are found in
        // the first element of the JSON array in jvm.dmp.
        assertEquals(1, info.getInt("category"));
        assertFalse(info.has("name"));
        JSONObject crashThread = new JSONArray(read(new File(thrown, "jvm.dmp"))).getJSONObject(0);
        assertEquals(Thread.currentThread().getName(), crashThread.getString("threadName"));
        assertEquals(IllegalStateException.class.getName(), crashThread.getString("crashName"));

        info = basicInfo(report).getJSONObject("exceptionInfo");
        assertEquals("LuaError", info.getString("name"));
        assertEquals("nil value", info.getString("reason"));
        assertEquals("[\"main.lua:3\",\"init.lua:1\"]", info.getJSONArray("callStack").toString());
        String stack = read(new File(report, "jvm.dmp"));
        assertTrue(stack.contains(ReportExceptionTest.class.getName()));
        // Matching the class name plus a dot finds Rifle's own frames without matching classes
        // such as RifleTestSupport, whose names only start with Rifle.
        assertFalse("the facade's frames are left out", stack.contains(Rifle.class.getName() + "."));
    }
}
