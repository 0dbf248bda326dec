/*
 * On crash start, runs the base handling, sets the native-crash mark in LocalStorage for every
 * crash type, then forwards the same arguments to an optional chained callback.
 */
package com.mm.rifle.symbols;

import com.mm.rifle.CrashCallback;
import com.mm.rifle.CrashType;
import com.mm.rifle.LocalStorage;

public class SymbolsCrashCallback extends CrashCallback {

    private CrashCallback nextCallback;

    public SymbolsCrashCallback(CrashCallback nextCallback) {
        this.nextCallback = nextCallback;
    }

    @Override
    public void onCrashStart(CrashType crashType, String msg) {
        super.onCrashStart(crashType, msg);
        LocalStorage.markNativeCrashHappened();

        // A null next callback ends the chain here; the storage mark is already set.
        if (nextCallback != null) {
            nextCallback.onCrashStart(crashType, msg);
        }
    }

}
