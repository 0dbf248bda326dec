/*
 * Checks that reports left by an earlier run stay on disk when Rifle starts with the crash service
 * already stopped. The leftover report directory is packed into a zip next to the zip already in
 * uploading/, and neither zip is removed.
 */
package com.mm.rifle;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import crashservice.CrashService;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.drainBackground;
import static com.mm.rifle.RifleTestSupport.files;
import static com.mm.rifle.RifleTestSupport.reports;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PendingUploadKeptTest {

    @Rule
    public RifleTestSupport.ServiceRule services = new RifleTestSupport.ServiceRule();

    @Test
    public void reportsTheServiceCannotTakeStayForNextStart() throws Exception {
        RifleTestSupport.leaveEarlierReports();
        CrashService service = services.start();
        // Stopping right after start leaves both hosts pointing at a port where nothing listens
        // any more.
        service.stop();
        Rifle.init(app(), "user-1", false, new UserStrategy.Builder().enableNativeCollector(false).build());
        drainBackground();

        // the report directory is zipped; both zips wait in uploading/
        assertEquals(0, reports("java").size());
        assertEquals(2, files(CrashUtils.getUploadingDir()).size());
    }
}
