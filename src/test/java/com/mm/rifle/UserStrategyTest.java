/*
 * Checks that UserStrategy options reach a Java crash report. Version name and code are joined as
 * "1.4.0(140)", the code and channel are written as given, and logcat printing adds
 * crash/logcat.log to the zip.
 */
package com.mm.rifle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.files;
import static com.mm.rifle.RifleTestSupport.unzip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserStrategyTest {

    @Test
    public void optionsShapeJavaReport() throws Exception {
        // No service is started, so the test reads the zip from uploading/ instead of from a
        // service.
        RifleTestSupport.pointServicesAt("127.0.0.1:1");
        Rifle.init(app(), "user-1", false, new UserStrategy.Builder().enableNativeCollector(false)
            .versionName("1.4.0").versionCode("140").channel("store").setPrintLogcatForJavaCrash(true).build());
        // join returns once worker-3 has ended, after its uncaught-exception handling, so the zip
        // can be read straight away.
        Thread thread = new Thread(Rifle::testJavaCrash, "worker-3");
        thread.start();
        thread.join();

        List<File> zips = files(CrashUtils.getUploadingDir());
        Map<String, String> report = unzip(zips.get(0));
        JSONObject basic = new JSONObject(report.get("crash/basic.json"));
        assertEquals("1.4.0(140)", basic.getString("appVersion"));
        assertEquals("140", basic.getString("appVersionCode"));
        assertEquals("store", basic.getString("channel"));
        assertTrue(report.containsKey("crash/logcat.log"));
    }
}
