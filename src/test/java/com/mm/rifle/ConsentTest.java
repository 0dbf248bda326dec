/*
 * Checks that, with MAC reading off at init, Rifle still writes reports but holds back the code
 * start upload, then sends it exactly once when reading is allowed later.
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
import static com.mm.rifle.RifleTestSupport.basicInfo;
import static com.mm.rifle.RifleTestSupport.drainBackground;
import static com.mm.rifle.RifleTestSupport.read;
import static com.mm.rifle.RifleTestSupport.reportAndWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    @Rule
    public RifleTestSupport.ServiceRule services = new RifleTestSupport.ServiceRule();

    @Test
    public void codeStartWaitsForConsent() throws Exception {
        CrashService service = services.start();
        Rifle.init(app(), "user-1", false,
            new UserStrategy.Builder().canReadMacAddress(false).enableNativeCollector(false).build());
        // A report made before consent carries the placeholder device id.
        File report = reportAndWait(() -> Rifle.reportException(new IllegalStateException("x")));
        drainBackground();

        File codeStarts = new File(service.dir, "uploadCodeStart.jsonl");
        assertFalse(codeStarts.exists());
        assertEquals("rifle_default_address", basicInfo(report).getString("deviceId"));

        // Called twice to show that a repeated grant does not report the code start again.
        // drainBackground lets the queued upload finish before the service's records are read.
        Rifle.setCanReadMacAddress(true);
        Rifle.setCanReadMacAddress(true);
        drainBackground();
        String[] records = read(codeStarts).trim().split("\n");
        assertEquals("code start reported once", 1, records.length);
        // Once reading is allowed, the recorded code start carries a device id other than the
        // placeholder.
        assertNotEquals("rifle_default_address", new JSONObject(records[0]).getString("deviceId"));
    }
}
