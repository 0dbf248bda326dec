/*
 * Checks the start-up path against a running CrashService. Reports left by an earlier run (see
 * RifleTestSupport.leaveEarlierReports) are uploaded, and their local zips and report directories
 * are removed. A code-start record is also sent.
 */
package com.mm.rifle;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import crashservice.CrashService;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.drainBackground;
import static com.mm.rifle.RifleTestSupport.files;
import static com.mm.rifle.RifleTestSupport.read;
import static com.mm.rifle.RifleTestSupport.reports;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class PendingUploadTest {

    @Rule
    public RifleTestSupport.ServiceRule services = new RifleTestSupport.ServiceRule();

    @Test
    public void earlierReportsAreSentAtStart() throws Exception {
        RifleTestSupport.leaveEarlierReports();
        CrashService service = services.start();
        Rifle.init(app(), "user-1", false, new UserStrategy.Builder().enableNativeCollector(false).build());
        drainBackground();

        // Two zips arrive: the leftover report directory, zipped at start, and left.zip from
        // uploading/. The service names each file by its crcCode and refuses a repeated one, so
        // two files mean two distinct reports.
        assertEquals(2, files(new File(service.dir, "crash")).size());
        assertEquals(0, files(CrashUtils.getUploadingDir()).size());
        assertEquals("sent and empty report directories are removed", 0, reports("java").size());
        assertFalse("a fresh dump is counted", new File(CrashUtils.getBaseDir(), "1.dmp").exists());
        // The service appends one line per accepted request to this file, and trim drops the
        // trailing newline. app() gives the process a non-zero pid, which is what lets it count as
        // the main process here.
        JSONObject codeStart = new JSONObject(read(new File(service.dir, "uploadCodeStart.jsonl")).trim());
        assertEquals(1, codeStart.getInt("isMainProcess"));
        assertFalse(codeStart.getString("deviceId").isEmpty());
        // The device id has to be a real id, not the default address value.
        assertNotEquals("rifle_default_address", codeStart.getString("deviceId"));
    }
}
