/*
 * Reports the device as rooted when any of three fixed su binary paths exists on disk.
 */
package com.mm.rifle;

import java.io.File;

/**
 * Extra device information for basic.json.
 */
public class ExtraInfoUtils {

    public static final String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

    public static boolean isDeviceRooted() {
        for (String path : suPaths) {
            // Stops at the first hit, and only the file's existence is tested.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
