/*
 * Resolves a device identifier once per process and caches it in a static field. A worker thread
 * asks MData for it while the caller waits up to 500ms. If that yields nothing, the code falls
 * back to the Android ID setting, and to a random UUID if that read throws. getImei is
 * synchronized on the class, so concurrent callers wait for the first lookup to finish.
 */
package com.mm.rifle;

import android.content.Context;
import android.provider.Settings;

import com.mm.mdata.MData;

import java.util.UUID;

public class IMEIHelper {
    /**
     * Stays null until a lookup stores a value; once it is non-null, later calls return it without
     * any lookup.
     */
    public static String imei = null;
    public synchronized static String getImei(final Context context) {
        if (imei != null) {
            Logger.debug("IMEIHelper: IMEI from memory cache: %s", imei);
            return imei;
        }

        final String[] imeiHolder = new String[1];

        long start = System.currentTimeMillis();
        // The worker locks the same interned string literal, so its notify cannot run until wait
        // has released the lock, and the signal is not lost.
        Object syncLocker = "syncLocker";
        synchronized (syncLocker) {
            // the MData lookup runs on its own thread and is awaited for at most 500ms
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    imeiHolder[0] = MData.getMmuid(context);
                    Object syncLocker = "syncLocker";
                    synchronized (syncLocker) {
                        syncLocker.notify();
                    }
                }
            });
            thread.start();

            try {
                // Returns on notify or after 500ms; a result that MData produces after this point
                // is ignored for this call.
                syncLocker.wait(500);
            } catch (Throwable t) {
                Logger.printError(t);
            } finally {
                try {
                    thread.interrupt();
                } catch (Throwable t) {
                    Logger.printError(t);
                }
                Logger.debug("IMEIHelper: IMEI cost time: %dms", System.currentTimeMillis() - start);
                if (imeiHolder[0] != null) {
                    try {
                        Logger.debug("IMEIHelper: IMEI from lib: %s", imeiHolder[0]);
                        imei = imeiHolder[0];
                    } catch (Throwable t) {
                        Logger.printError(t);
                        imei = UUID.randomUUID().toString();
                        Logger.debug("IMEIHelper: IMEI from UUID: %s", imei);
                    }
                } else {
                    // Reached on timeout or when MData returned null.
                    try {
                        imei = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        Logger.debug("IMEIHelper: IMEI from android_id: %s", imei);
                    } catch (Throwable t) {
                        Logger.printError(t);
                        imei = UUID.randomUUID().toString();
                        Logger.debug("IMEIHelper: IMEI from UUID: %s", imei);
                    }
                }
            }
            return imei;
        }
    }
}
