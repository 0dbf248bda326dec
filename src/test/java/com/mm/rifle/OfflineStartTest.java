/*
 * Checks that pending reports stay on disk while there is no network, and are uploaded after a
 * connectivity broadcast once a network is back.
 */
package com.mm.rifle;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import crashservice.CrashService;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.drainBackground;
import static com.mm.rifle.RifleTestSupport.files;
import static com.mm.rifle.RifleTestSupport.reports;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

    @Rule
    public RifleTestSupport.ServiceRule services = new RifleTestSupport.ServiceRule();

    @Test
    public void pendingReportsWaitForConnectivity() throws Exception {
        // Puts earlier reports in place: two in the java directory and one zip in the uploading
        // directory.
        RifleTestSupport.leaveEarlierReports();
        CrashService service = services.start();
        ShadowConnectivityManager connectivity =
            shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.clearAllNetworks();
        Rifle.init(app(), "user-1", false, new UserStrategy.Builder().enableNativeCollector(false).build());
        drainBackground();
        assertEquals(0, files(new File(service.dir, "crash")).size());
        // With no network the start-up upload is skipped: no report reaches the service, and the
        // two java reports and the uploading zip stay where they were.
        assertEquals("untouched", 2, reports("java").size());
        assertEquals(1, files(CrashUtils.getUploadingDir()).size());

        connectivity.addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast is delivered on the main looper, which idleMainLooper runs. The upload it
        // starts runs in the background work that drainBackground waits out.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        drainBackground();
        assertEquals(2, files(new File(service.dir, "crash")).size());
        // After the upload the uploading directory is empty, and the service holds two reports.
        assertEquals(0, files(CrashUtils.getUploadingDir()).size());
    }
}
