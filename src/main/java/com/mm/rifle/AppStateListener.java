/*
 * Watches foreground and background switches reported by PageTracker, using a main-thread Handler
 * as a 30-second timer. Going to the background reports the page names collected so far and starts
 * the timer. If the app stays away until the timer fires, the next return to the foreground
 * reports a code start to the server and clears the flag.
 */
package com.mm.rifle;

import android.os.Handler;
import android.os.Looper;

import com.mm.rifle.log.AppLogReporter;

public class AppStateListener implements PageTracker.ForegroundListener {

    /**
     * Bound to the main looper, so rebootRunnable always runs on the main thread, where the
     * foreground and background callbacks also change the two flags.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set only by rebootRunnable, and read and cleared by the next onForeground, so each long
     * absence reports one code start.
     */
    public boolean rebootPending;

    public boolean inBackground;

    public AppStateListener() { }

    @Override
    public void onForeground() {
        Logger.info("enter app");
        if (inBackground) {
            // A return before the 30 seconds pass cancels the pending timer, so rebootPending
            // stays false and no code start is reported.
            handler.removeCallbacks(rebootRunnable);
        }

        if (rebootPending) {
            rebootPending = false;
            ServerApi.reportCodeStart();
        }
        AppLogReporter.getInstance().onForeground();
    }

    @Override
    public void onBackground() {
        Logger.info("exit app");
        reportPageRecords();
        // Removes any earlier timer before posting, so only one rebootRunnable is ever pending.
        if (inBackground) {
            handler.removeCallbacks(rebootRunnable);
        }
        inBackground = true;
        // 30 * 1000 ms is 30 seconds.
        handler.postDelayed(rebootRunnable, 30 * 1000);
        AppLogReporter.getInstance().onBackground();
    }

    public Runnable rebootRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.info("report code reboot next enter app");
            inBackground = false;
            rebootPending = true;
        }
    };

    public final void reportPageRecords() {
        String[] pageNames = PageTracker.getInstance().drainPageNames();
        // A null or empty drain sends nothing to the server.
        if (pageNames != null && pageNames.length != 0) {
            ServerApi.reportPageRecordsAsync(pageNames);
        }
    }
}
