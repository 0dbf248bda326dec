/*
 * Checks that events are held while offline and sent as one batch once the app is in the
 * foreground with a network. The batch holds the event left in preferences by an earlier run and
 * the event for an upload that failed while offline.
 */
package com.mm.rifle;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import crashservice.CrashService;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.drainBackground;
import static com.mm.rifle.RifleTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Rule
    public RifleTestSupport.ServiceRule services = new RifleTestSupport.ServiceRule();

    @Test
    public void eventsKeptOfflineAreSentInForeground() throws Exception {
        CrashService service = services.start();
        // an event an earlier run could not send
        app().getSharedPreferences("pref_rifle_", Context.MODE_PRIVATE).edit()
            .putString("event_local", "[{\"appLogType\":3}]").commit();
        // With every network removed, the crash report's upload fails, and that failure is kept as
        // an event with uploaded 0.
        ShadowConnectivityManager connectivity =
            shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.clearAllNetworks();
        Rifle.init(app(), "user-1", false, new UserStrategy.Builder().enableNativeCollector(false).build());
        // testJavaCrash on a named worker thread makes a Java crash report that can't be sent
        // while offline.
        Thread thread = new Thread(Rifle::testJavaCrash, "worker-4");
        thread.start();
        thread.join();
        // in the foreground while still offline: the events stay kept
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        drainBackground();
        File batches = new File(service.dir, "log_batch.jsonl");
        assertFalse(batches.exists());

        // With a connected Wi-Fi network in place, bringing a new activity to the foreground sends
        // the kept events.
        connectivity.addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildActivity(Activity.class).setup();
        drainBackground();
        // log_batch.jsonl holds one JSON array: the earlier run's event first, then the event for
        // the failed upload.
        JSONArray events = new JSONArray(read(batches).trim());
        assertEquals("the earlier run's event and the failed upload", 2, events.length());
        assertEquals(3, events.getJSONObject(0).getInt("appLogType"));
        assertEquals(0, events.getJSONObject(1).getInt("uploaded"));
    }
}
