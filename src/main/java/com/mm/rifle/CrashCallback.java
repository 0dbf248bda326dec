package com.mm.rifle;

/**
 * Subclassed by the app to hear of a crash before Rifle handles it.
 */
public class CrashCallback {

    /**
     * Called when Rifle starts handling a Java or native crash.
     *
     * @param crashType  type of the crash
     * @param errorStack stack of the crash
     */
    public void onCrashStart(CrashType crashType, String errorStack) {
    }
}
