/*
 * Keeps settings and cached data in one multi-process shared-preferences file through static
 * getters and setters. Every setter writes with commit, so the value is on disk before the call
 * returns. Per-host IP lists are stored as JSON array strings, and the event batch as one raw
 * string.
 */
package com.mm.rifle;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalStorage {
    /**
     * Built during class initialization from GlobalConfig.context, so that context must be set
     * before LocalStorage is first touched, or initialization fails.
     */
    public static SharedPreferences prefs = GlobalConfig.context.getSharedPreferences("pref_rifle_", Context.MODE_MULTI_PROCESS);

    private static final String KEY_LAST_UPDATE_TIME = "last_update_time";
    private static final String KEY_REFEREE_UPDATE_INTERVAL = "referee_update_interval";
    private static final String KEY_REFEREE_VERSION = "referee_version";
    private static final String KEY_NATIVE_CRASH_HAPPEN = "native_crash_happen";
    private static final String KEY_UPLOAD_SYMBOLS = "upload_symbols";

    public static long getLastUpdateTime() {
        return prefs.getLong(KEY_LAST_UPDATE_TIME, 0);
    }

    public static void setLastUpdateTime(long lastUpdateTime) {
        // Zero or negative times are ignored, so the stored time can only be replaced by a
        // positive one, and the getter returns 0 until one is saved.
        if (lastUpdateTime <= 0) {
            return;
        }
        prefs.edit().putLong(KEY_LAST_UPDATE_TIME, lastUpdateTime).commit();
    }

    public static long getRefereeUpdateInterval(long defaultInterval) {
        return prefs.getLong(KEY_REFEREE_UPDATE_INTERVAL, defaultInterval);
    }

    public static void setRefereeUpdateInterval(long interval) {
        prefs.edit().putLong(KEY_REFEREE_UPDATE_INTERVAL, interval).commit();
    }

    public static void setRefereeVersion(int version) {
        prefs.edit().putInt(KEY_REFEREE_VERSION, version).commit();
    }

    public static boolean isNativeCrashHappened() {
        return prefs.getBoolean(KEY_NATIVE_CRASH_HAPPEN, false);
    }

    public static void markNativeCrashHappened() {
        prefs.edit().putBoolean(KEY_NATIVE_CRASH_HAPPEN, true).commit();
    }

    public static Set<String> getUploadSymbols() {
        // Returns null, not an empty set, when nothing was saved.
        return prefs.getStringSet(KEY_UPLOAD_SYMBOLS, null);
    }

    public static void setUploadSymbols(Set<String> set) {
        prefs.edit().putStringSet(KEY_UPLOAD_SYMBOLS, set).commit();
    }

    public static void saveRefereeHttpIps(String host, List<String> ips) {
        JSONArray array = new JSONArray();
        for (String ip : ips) {
            array.put(ip);
        }
        // Each host has its own key, and a new list replaces the old one for that host.
        prefs.edit().putString("referee_http_ip_" + host, array.toString()).commit();
    }

    public static List<String> getRefereeHttpIps(String host) {
        // An unknown host reads "[]" and yields an empty list. On a parse error the error is
        // logged and the entries read so far are returned.
        String ipsStr = prefs.getString("referee_http_ip_" + host, new JSONArray().toString());
        List<String> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(ipsStr);
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } catch (JSONException e) {
            Logger.printError(e);
        }
        return result;
    }

    public static void setEventLocal(String batchJson) {
        prefs.edit().putString("event_local", batchJson).commit();
    }

    public static String getEventLocal() {
        // Returns null until a batch is saved. Each save replaces the previous batch.
        return prefs.getString("event_local", null);
    }
}
