/*
 * Checks which user id basic.json gets. The id set before init is replaced by the one init is
 * given, a later setUserId applies to the next report, and a blank id is written as "unknown".
 */
package com.mm.rifle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.basicInfo;
import static com.mm.rifle.RifleTestSupport.reportAndWait;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UserIdTest {

    @Test
    public void userIdGoesToLaterReports() throws Exception {
        // No service runs; only local report directories are read.
        RifleTestSupport.pointServicesAt("127.0.0.1:1");
        Rifle.setUserId("before-init");
        Rifle.init(app(), "user-1", false, new UserStrategy.Builder().enableNativeCollector(false).build());
        assertEquals("user-1", basicInfo(reportAndWait(() -> Rifle.reportException(new Exception()))).getString("userId"));

        Rifle.setUserId("user-2");
        assertEquals("user-2", basicInfo(reportAndWait(() -> Rifle.reportException(new Exception()))).getString("userId"));
        // An id of spaces only counts as blank.
        Rifle.setUserId("  ");
        assertEquals("unknown", basicInfo(reportAndWait(() -> Rifle.reportException(new Exception()))).getString("userId"));
    }
}
