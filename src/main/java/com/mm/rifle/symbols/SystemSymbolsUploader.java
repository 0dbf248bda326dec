/*
 * Decides which of a fixed set of system native libraries still need symbol handling, and
 * remembers in local storage the library paths already recorded. scheduleCheck posts a delayed
 * task to the main thread once for the shared instance. collectLocalSymbols reads identifiers,
 * through the native getUUID, for libraries that exist on disk and are not yet recorded.
 * computeNewSymbols and updateLocalRecord compare these with the server's answer and add library
 * paths to the stored set.
 */
package com.mm.rifle.symbols;

import android.os.Handler;
import android.os.Looper;

import com.mm.rifle.LocalStorage;
import com.mm.rifle.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 符号表上报
 */
public class SystemSymbolsUploader {

    /**
     * Never reset, so every call after the first does nothing.
     */
    private boolean scheduled;
    /**
     * Lists library locations used by different system layouts; only paths that exist on the
     * device are used.
     */
    private static final String[] systemLibPaths = {
            "/system/lib/libc.so", "/system/lib/libc++.so", "/system/lib/libart.so",
            "/system/vendor/lib/egl/libGLESv2_adreno.so",
            "/apex/com.android.runtime/lib/bionic/libc.so", "/apex/com.android.runtime/lib/libc++.so", "/apex/com.android.runtime/lib/libart.so"
    };

    private SystemSymbolsUploader() {

    }

    public static SystemSymbolsUploader getInstance() {
        return SystemSymbolsUploaderHolder.getInstance();
    }

    public void scheduleCheck() {
        if (scheduled) {
            return;
        }

        scheduled = true;
        Handler handler = new Handler(Looper.getMainLooper());
        // The check runs 5000 ms later on the main looper, with this instance handed to the task.
        handler.postDelayed(new DelayedCheckTask(this), 5000);
    }

    /**
     * With either array null, nothing happens; with arrays of equal length, everything counts as
     * known. An empty remote array records every local library, and the loop then finds them all
     * again, but adds nothing new. Otherwise, local entries whose uuid matches no remote uuid are
     * recorded; for example, local [A, B, C] against remote [A] records B and C.
     */
    void computeNewSymbols(Symbols[] localSymbolsArray, Symbols[] remoteSymbolsArray) {
        if (localSymbolsArray == null || remoteSymbolsArray == null) {
            return;
        } else if (remoteSymbolsArray.length == 0) {
            updateLocalRecord(localSymbolsArray);
        } else if (remoteSymbolsArray.length == localSymbolsArray.length) {
            return;
        }

        List<Symbols> newSymbols = new ArrayList<>();

        for (Symbols local : localSymbolsArray) {
            boolean exist = false;
            for (Symbols remote : remoteSymbolsArray) {
                if (isSameUuid(local.getUuid(), remote.getUuid())) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                newSymbols.add(local);
            }
        }

        if (newSymbols.isEmpty()) {
            return;
        }

        updateLocalRecord(newSymbols.toArray(new Symbols[0]));
    }

    private boolean isSameUuid(String localUuid, String remoteUuid) {
        // A null local uuid never matches, so that library always counts as new.
        if (localUuid == null) {
            return false;
        }
        return localUuid.equals(remoteUuid);
    }

    Symbols[] collectLocalSymbols() {
        String[] systemLibs = getMissingLibPaths();
        Symbols[] symbolsArray = getUUID(systemLibs);
        // A null result from the native call means nothing was collected, and the caller stops.
        if (symbolsArray == null) {
            return null;
        }
        for (Symbols symbols : symbolsArray) {
            String libName = symbols.getLibName();
            // Keeps the text after the last slash: "/system/lib/libc.so" becomes "libc.so". A name
            // with no slash is kept whole.
            String simpleLibName = libName.substring(libName.lastIndexOf("/") + 1);
            symbols.setSimpleLibName(simpleLibName);
            symbols.setType(2);
        }
        return symbolsArray;
    }

    /**
     * Implemented in native code; its library must be loaded before this is called.
     */
    public final native Symbols[] getUUID(String... systemLibs);

    private String[] getMissingLibPaths() {
        // A null stored set is treated as nothing recorded, so every existing path is returned.
        Set<String> appliedLibs = LocalStorage.getUploadSymbols();
        List<String> missingLibs = new ArrayList<>();
        for (String systemLib : systemLibPaths) {
            if (appliedLibs == null || !appliedLibs.contains(systemLib)) {
                missingLibs.add(systemLib);
            }
        }

        // Walking backwards lets entries be removed by index without skipping the next one.
        for (int i = missingLibs.size() - 1; i >= 0; i--) {
            String path = missingLibs.get(i);
            if (!new File(path).exists()) {
                Logger.info("system lib: %s do not exits", path);
                missingLibs.remove(i);
            }
        }

        return missingLibs.toArray(new String[0]);
    }

    /**
     * 更新本地的符号表记录
     */
    void updateLocalRecord(Symbols[] symbolsArray) {
        if (symbolsArray == null || symbolsArray.length == 0) {
            return;
        }
        // The stored set is keyed by library path. Storage is written only when at least one new
        // path was added.
        Set<String> appliedLibs = LocalStorage.getUploadSymbols();
        if (appliedLibs == null) {
            appliedLibs = new HashSet<>();
        }
        boolean modified = false;
        for (Symbols symbols : symbolsArray) {
            boolean added = appliedLibs.add(symbols.getLibName());
            if (added) {
                Logger.info("updateLocalPreference: %s", symbols.getLibName());
            }
            modified |= added;
        }

        if (modified) {
            LocalStorage.setUploadSymbols(appliedLibs);
        }
    }

    private static class SystemSymbolsUploaderHolder {
        private static final SystemSymbolsUploader instance = new SystemSymbolsUploader();

        public static SystemSymbolsUploader getInstance() {
            return instance;
        }
    }
}
