/*
 * Checks how RifleLog lines reach a report. Six rounds of 100 error lines are written, each round
 * drained before the next. Then the upload level is set to I, four lines of each level follow, and
 * a report's logs/ files are read back in name order.
 */
package com.mm.rifle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.drainBackground;
import static com.mm.rifle.RifleTestSupport.files;
import static com.mm.rifle.RifleTestSupport.logs;
import static com.mm.rifle.RifleTestSupport.reportAndWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RifleLogTest {

    @Test
    public void keptLinesGoToNextReport() throws Exception {
        RifleTestSupport.pointServicesAt("127.0.0.1:1");
        Rifle.init(app(), "user-1", false, new UserStrategy.Builder().enableNativeCollector(false).build());
        // every 100 lines go to a file of their own
        for (int round = 0; round < 6; round++) {
            for (int i = 0; i < 100; i++) {
                RifleLog.e("Shop", "round %d line %d", round, i);
            }
            // Draining waits until the background thread has handled this round's 100 lines, so
            // each round fills a file of its own.
            drainBackground();
        }
        RifleLog.setUploadLevel(RifleLog.LogLevel.I);
        RifleLog.d("Shop", "debug line");
        RifleLog.i("Shop", "info line");
        RifleLog.w("Shop", "warn line");
        RifleLog.e("Shop", "error line");

        File report = reportAndWait(() -> Rifle.reportException(new Exception()));
        assertEquals("five files at most", 5, files(new File(report, "logs")).size());
        String logs = logs(report);
        assertFalse("the oldest files go", logs.contains("round 1 line"));
        assertTrue(logs.contains("round 5 line 99"));
        // "|W|" is the level tag the log format writes for the warn line. Lines below I, here the
        // debug line, are left out.
        assertTrue("lines at the upload level and above", logs.contains("info line")
            && logs.contains("|W|") && logs.contains("warn line") && logs.contains("error line"));
        assertFalse(logs.contains("debug line"));
    }
}
