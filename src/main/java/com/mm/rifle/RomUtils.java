package com.mm.rifle;

import android.os.Build;

/**
 * Name of the device's ROM for basic.json.
 */
public class RomUtils {

    public static String getRomName() {
        return Build.DISPLAY;
    }
}
