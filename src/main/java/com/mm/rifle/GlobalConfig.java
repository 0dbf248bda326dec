package com.mm.rifle;

import android.content.Context;

/**
 * Global configuration and shared state for the crash reporting SDK.
 */
public class GlobalConfig {

    /**
     * CrashUploader registers its connectivity receiver on this, so it must be set before uploads
     * are scheduled.
     */
    public static Context context;
    public static String appId;
    public static String collectorDir;
    public static boolean debugMode;
    public static String userId;
    /**
     * Volatile, so a write is visible to other threads without locking. The other fields here are
     * not volatile.
     */
    public static volatile boolean initialized;
    public static UserStrategy strategy;
    public static SdkSettings settings = new SdkSettings();
    public static LogBuffer logBuffer = new LogBuffer();
}
