/*
 * Keeps a bounded set of custom attributes in one JSONObject, created on the first put together
 * with the two ParamChecker instances. Keys and values are null-checked and passed through
 * truncate, with limits of 100 for keys and 500 for string values. At most 50 keys are kept. A key
 * keeps the value type it was first stored with.
 */
package com.mm.rifle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义参数管理。
 */
public class CustomDataStore {

    public JSONObject data;
    public ParamChecker keyLimiter;
    public ParamChecker valueLimiter;

    public synchronized void putString(String key, String value) {
        if (data == null) {
            keyLimiter = new ParamChecker(100, GlobalConfig.debugMode);
            valueLimiter = new ParamChecker(500, GlobalConfig.debugMode);
            data = new JSONObject();
        }

        if (keyLimiter.reportIfNull(key, "key")) {
            return;
        }

        if (keyLimiter.reportIfNull(value, "value")) {
            return;
        }

        // Cap of 50 keys: when full, a new key is dropped silently, but an existing key can still
        // be updated. The truncated key is checked, so a long key that matches a stored one after
        // truncation counts as an update.
        if (data.length() >= 50 && !data.has(keyLimiter.truncate(key))) {
            return;
        }

        key = keyLimiter.truncate(key);
        value = valueLimiter.truncate(value);

        if (!data.has(key)) {
            try {
                data.put(key, value);
            } catch (JSONException e) {
                Logger.printError(e);
            }
            return;
        }

        Object oldValue = null;
        try {
            oldValue = data.get(key);
        } catch (JSONException e) {
            Logger.printError(e);
        }

        // Replacing a string with a string is allowed; if the key holds a Number, the
        // RuntimeException reaches the caller instead of the type changing.
        if (oldValue instanceof String) {
            try {
                data.put(key, value);
            } catch (JSONException e) {
                Logger.printError(e);
            }
        } else {
            throw new RuntimeException("value type can not be changed");
        }
    }

    public synchronized void putNumber(String key, Number value) {
        if (data == null) {
            keyLimiter = new ParamChecker(100, GlobalConfig.debugMode);
            valueLimiter = new ParamChecker(500, GlobalConfig.debugMode);
            data = new JSONObject();
        }

        if (keyLimiter.reportIfNull(key, "key")) {
            return;
        }

        if (keyLimiter.reportIfNull(value, "value")) {
            return;
        }

        if (data.length() >= 50 && !data.has(keyLimiter.truncate(key))) {
            return;
        }

        // Numbers are not truncated; only the key goes through keyLimiter.
        key = keyLimiter.truncate(key);

        if (!data.has(key)) {
            try {
                data.put(key, value);
            } catch (JSONException e) {
                Logger.printError(e);
            }
            return;
        }

        Object oldValue = null;
        try {
            oldValue = data.get(key);
        } catch (JSONException e) {
            Logger.printError(e);
        }

        if (oldValue instanceof Number) {
            try {
                data.put(key, value);
            } catch (JSONException e) {
                Logger.printError(e);
            }
        } else {
            throw new RuntimeException("value type can not be changed");
        }
    }

    /**
     * Returns the live object, or null before the first put call creates it.
     */
    public JSONObject getData() {
        return data;
    }
}
