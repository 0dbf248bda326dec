/*
 * Checks the full Java crash path. An uncaught exception on a worker thread is written, zipped,
 * uploaded to a running CrashService and removed locally once accepted, and Rifle's own upload
 * event is sent as a log batch.
 */
package com.mm.rifle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

import crashservice.CrashService;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.files;
import static com.mm.rifle.RifleTestSupport.read;
import static com.mm.rifle.RifleTestSupport.unzip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Rule
    public RifleTestSupport.ServiceRule services = new RifleTestSupport.ServiceRule();

    @Test
    public void javaCrashReachesService() throws Exception {
        CrashService service = services.start();
        Rifle.init(app(), "user-1", false, new UserStrategy.Builder().enableNativeCollector(false).build());
        RifleLog.i("Shop", "cart opened");

        // The uncaught-exception handler runs on the dying thread before it ends, so join returns
        // only after Rifle has handled the crash.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("checkout");
            }
        }, "worker-2");
        thread.start();
        thread.join();

        List<File> received = files(new File(service.dir, "crash"));
        assertEquals(1, received.size());
        // Zip entries sit under crash/, and the line logged before the crash is in
        // crash/logs/log_1.txt.
        Map<String, String> report = unzip(received.get(0));
        assertEquals("user-1", new JSONObject(report.get("crash/basic.json")).getString("userId"));
        assertTrue(report.containsKey("crash/jvm.dmp"));
        assertTrue(report.get("crash/logs/log_1.txt").contains("cart opened"));
        assertEquals("the local zip is gone once accepted", 0, files(CrashUtils.getUploadingDir()).size());
        // Rifle's own events: the accepted upload
        JSONObject event = new JSONArray(read(new File(service.dir, "log_batch.jsonl")).trim()).getJSONObject(0);
        assertEquals(1, event.getInt("uploaded"));
        assertEquals(GlobalConfig.appId, event.getString("appId"));
    }
}
