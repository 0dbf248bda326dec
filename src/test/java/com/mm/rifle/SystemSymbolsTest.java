/*
 * Checks the system-symbols path against a running CrashService. After init with the native
 * collector, a test native crash and five seconds of main-looper time on wifi, a symbol check
 * reaches the service. Then one real library's build id is read and taken through check, upload
 * and a second check.
 */
package com.mm.rifle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mm.rifle.symbols.Symbols;
import com.mm.rifle.symbols.SystemSymbolsUploader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.TimeUnit;

import crashservice.CrashService;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.drainBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemSymbolsTest {

    @Rule
    public RifleTestSupport.ServiceRule services = new RifleTestSupport.ServiceRule();

    @Test
    public void symbolsAreCheckedThenUploadedOnce() throws Exception {
        CrashService service = services.start();
        // The checks only run on wifi, so the active network is set to a connected wifi network.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        Rifle.init(app(), "user-1", false, new UserStrategy.Builder().enableNativeCollector(true).build());
        Rifle.testNativeCrash();
        File checks = new File(service.dir, "symbol_check.jsonl");
        // Before the delay has passed on the main looper, no check has reached the service.
        assertFalse(checks.exists());

        // 5 s after start, on wifi, after a native crash: the system libraries are checked with the service
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        drainBackground();
        assertTrue(checks.exists());

        // a real ELF library: its build id, then checked, uploaded and held from then on
        File library = new File(System.getProperty("java.library.path"), "librifle.so");
        // Of the two paths, only librifle.so gives an entry. Its build id is 40 lowercase hex
        // digits.
        Symbols[] local = SystemSymbolsUploader.getInstance().getUUID(library.getPath(), "/etc/hostname");
        assertEquals(1, local.length);
        assertTrue(local[0].getUuid().matches("[0-9a-f]{40}"));
        local[0].setSimpleLibName(library.getName());
        // The service answers a check with the entries that have no zip under
        // symbols/<libName>/<uuid>.zip. So the first check returns the one entry, the upload
        // stores it, and the same check afterwards returns none.
        Symbols[] missing = ServerApi.checkSymbolsUploaded(local);
        assertEquals(1, missing.length);
        assertEquals(1, ServerApi.uploadSymbols(missing).length);
        assertTrue(new File(service.dir, "symbols/librifle.so/" + local[0].getUuid() + ".zip").isFile());
        assertEquals(0, ServerApi.checkSymbolsUploaded(local).length);
    }
}
