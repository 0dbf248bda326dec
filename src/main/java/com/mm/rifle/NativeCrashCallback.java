package com.mm.rifle;

/**
 * Called by the native collector when a native crash happens.
 */
public interface NativeCrashCallback {

    /**
     * Receives the details the native collector gathered about the crash.
     */
    void onCrash(NativeCrashDescriptor info);
}
