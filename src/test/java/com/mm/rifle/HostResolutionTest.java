/*
 * Checks host resolution against a local config service that gives the crash host two addresses in
 * order, a closed port first and the live service second.
 */
package com.mm.rifle;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import crashservice.CrashService;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.drainBackground;
import static com.mm.rifle.RifleTestSupport.files;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HostResolutionTest {

    @Rule
    public RifleTestSupport.ServiceRule services = new RifleTestSupport.ServiceRule();

    @Test
    public void failingAddressIsMovedLast() throws Exception {
        // Leaves pending reports on disk, so init has uploads to make.
        RifleTestSupport.leaveEarlierReports();
        CrashService service = services.start();
        String working = "127.0.0.1:" + service.getPort();
        // The service host resolves to the closed port first and to the live service second.
        RifleTestSupport.pointAt("crash-service.example", "127.0.0.1:1", working);
        Rifle.init(app(), "user-1", false, new UserStrategy.Builder().enableNativeCollector(false).build());
        drainBackground();

        SharedPreferences prefs = app().getSharedPreferences("pref_rifle_", Context.MODE_PRIVATE);
        // The version and update interval from the config service are stored in preferences; 86400
        // * 1000 ms is one day.
        assertEquals("the config service's version", 7, prefs.getInt("referee_version", 0));
        assertEquals(86400 * 1000L, prefs.getLong("referee_update_interval", 0));
        // the first upload fails on the closed port; its retry and every request after it use the working address
        assertEquals(2, files(new File(service.dir, "crash")).size());
        assertTrue(new File(service.dir, "uploadCodeStart.jsonl").exists());
    }
}
