/*
 * Collects the fields of one crash report in a single JSONObject: each setter puts one key, and
 * each getter reads it back with an opt call, so a missing key yields an empty string, 0, -1 or
 * null instead of throwing. The constructor stamps the platform key first, and toString serializes
 * whatever has been put so far. A JSONException from a put is passed to Logger.printError, which
 * writes nothing unless debug mode is on, so a failed put leaves the key unchanged without notice.
 */
package com.mm.rifle;

import android.text.TextUtils;

import com.mm.rifle.exception.RifleException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 崩溃基本信息。
 */
public class BasicInfo {
    public JSONObject json = new JSONObject();

    /**
     * Runs setPlatform so every new instance carries platform = 1 before any other field is set.
     */
    public BasicInfo() {
        setPlatform();
    }

    public String getUserId() {
        // optString returns an empty string when userId was never set, so an unset id and an empty
        // id read the same.
        return json.optString("userId");
    }

    public void setUserId(String userId) {
        try {
            // A null userId removes the key instead of storing a null, because Android's
            // JSONObject.put drops the mapping for a null value; the same holds for the other
            // String setters here.
            json.put("userId", userId);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public void setPackageName(String packageName) {
        try {
            json.put("packageName", packageName);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public String getProcess() {
        return json.optString("process");
    }

    public void setProcess(String process) {
        try {
            json.put("process", process);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void setThreadName(String threadName) {
        try {
            json.put("threadName", threadName);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void setAbortMessage(String abortMessage) {
        try {
            json.put("abortMessage", abortMessage);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public long getStartTimeMillis() {
        // Returns 0 when startTimeMillis was never set.
        return json.optLong("startTimeMillis");
    }

    public void setStartTimeMillis(long startTimeMillis) {
        try {
            json.put("startTimeMillis", startTimeMillis);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void setCrashTimeMillis(long crashTimeMillis) {
        try {
            json.put("crashTimeMillis", crashTimeMillis);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public String getAppVersion() {
        return json.optString("appVersion");
    }

    public void setAppVersion(String appVersion) {
        // Normalizes the version: null, "" or whitespace-only input such as "  " all become
        // "unknown", while a non-blank value is stored untrimmed, so " 1.2 " stays " 1.2 ".
        if (appVersion != null) {
            if (TextUtils.isEmpty(appVersion.trim())) {
                appVersion = "unknown";
            }
        } else {
            appVersion = "unknown";
        }

        try {
            json.put("appVersion", appVersion);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public String getAppVersionCode() {
        return json.optString("appVersionCode");
    }

    public void setAppVersionCode(String appVersionCode) {
        try {
            json.put("appVersionCode", appVersionCode);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public String getRom() {
        return json.optString("rom");
    }

    public void setRom(String rom) {
        try {
            json.put("rom", rom);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public String getArchitecture() {
        return json.optString("architecture");
    }

    public void setArchitecture(String architecture) {
        try {
            json.put("architecture", architecture);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public String getModel() {
        return json.optString("model");
    }

    public void setModel(String model) {
        try {
            json.put("model", model);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public String getManufacturer() {
        return json.optString("manufacturer");
    }

    public void setManufacturer(String manufacturer) {
        try {
            json.put("manufacturer", manufacturer);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public String getSysVerName() {
        return json.optString("sysVerName");
    }

    public void setSysVerName(String sysVerName) {
        try {
            json.put("sysVerName", sysVerName);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public int getSysVerCode() {
        // Returns 0 if sysVerCode is absent.
        return json.optInt("sysVerCode");
    }

    public void setSysVerCode(int sysVerCode) {
        try {
            json.put("sysVerCode", sysVerCode);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void setUserAttributes(JSONObject userAttributes) {
        try {
            json.put("userAttributes", userAttributes);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public JSONObject getUserAttributes() {
        // Returns null, not an empty object, when userAttributes was never set or was set to null.
        return json.optJSONObject("userAttributes");
    }

    public void setCrashType(CrashType crashType) {
        try {
            // crashType must not be null: getValue on null throws NullPointerException, which the
            // JSONException catch below does not handle.
            json.put("crashType", crashType.getValue());
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void setRifleType(int rifleType) {
        try {
            json.put("rifleType", rifleType);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void setIsForeground(int isForeground) {
        try {
            json.put("isForeground", isForeground);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void setDeviceId(String deviceId) {
        try {
            json.put("deviceId", deviceId);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public String getDeviceId() {
        return json.optString("deviceId");
    }

    public void setChannel(String channel) {
        try {
            json.put("channel", channel);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public String getChannel() {
        return json.optString("channel");
    }

    public void setRoot(boolean isRoot) {
        try {
            // Stored as 1 or 0 rather than as a JSON boolean; isRoot reads it back by comparing
            // with 1.
            json.put("isRoot", isRoot ? 1 : 0);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public boolean isRoot() {
        // True only when the stored value is 1; an absent key reads as 0 and so as false.
        return json.optInt("isRoot") == 1;
    }


    public void setMappingMD5(String mappingMD5) {
        try {
            json.put("mappingMD5", mappingMD5);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public String getMappingMD5() {
        return json.optString("mappingMD5");
    }

    public void setPlatform() {
            /*
                1 表示Android 平台
            */
        try {
            // Always writes 1, so calling this again after the constructor leaves the report
            // unchanged.
            json.put("platform", 1);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    /**
     * 整个SDK发版的版本号
     */
    public void setSdkVersionNumber(long sdkVersionNumber) {
        try {
            json.put("sdkVersionNumber", sdkVersionNumber);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public long getSdkVersionNumber() {
        // The -1 default separates an SDK version that was never set from a real value of 0.
        return json.optLong("sdkVersionNumber", -1);
    }


    /**
     * native库的版本号
     */
    public void setNativeSdkVersionNumber(long nativeSdkVersionNumber) {
        try {
            // The key is spelled nativeSDKVersionNumber, with SDK in capitals;
            // getNativeSdkVersionNumber reads the same spelling, so both must change together.
            json.put("nativeSDKVersionNumber", nativeSdkVersionNumber);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public long getNativeSdkVersionNumber() {
        // Returns -1 when nativeSDKVersionNumber is absent, matching getSdkVersionNumber.
        return json.optLong("nativeSDKVersionNumber", -1);
    }

    public void setRamLeft(int ramLeft) {
        try {
            json.put("ramLeft", ramLeft);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void setDiskLeft(int diskLeft) {
        try {
            json.put("diskLeft", diskLeft);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void setSdcardLeft(int sdcardLeft) {
        try {
            json.put("sdcardLeft", sdcardLeft);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void setFilter(String filter) {
        try {
            json.put("filter", filter);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public String getFilter() {
        return json.optString("filter");
    }

    public void setDeviceOrientation(int deviceOrientation) {
        try {
            json.put("deviceOrientation", deviceOrientation);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void setCompletePageName(String completePageName) {
        try {
            json.put("completePageName", completePageName);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void setExceptionInfo(RifleException exceptionInfo) {
        // A null argument leaves json untouched, so an exceptionInfo set earlier is kept.
        if (exceptionInfo == null) {
            return;
        }

        try {
            // Builds the nested object separately and puts it into json only at the end, so a
            // failure partway through leaves no half-built exceptionInfo.
            JSONObject j = new JSONObject();
            // If getCategory returns null, the NullPointerException is caught by the Throwable
            // handler below and exceptionInfo is not written.
            j.put("category", exceptionInfo.getCategory().value());
            // name, reason and callStack are each omitted when null rather than written, so
            // readers must treat them as optional keys.
            if (exceptionInfo.getName() != null) {
                j.put("name", exceptionInfo.getName());
            }
            if (exceptionInfo.getReason() != null) {
                j.put("reason", exceptionInfo.getReason());
            }
            if (exceptionInfo.getCallStack() != null) {
                JSONArray array = new JSONArray();
                // Copies the frames in iteration order, so the array keeps the call stack's order;
                // an empty call stack yields an empty array, not a missing key.
                for (String s : exceptionInfo.getCallStack()) {
                    array.put(s);
                }

                j.put("callStack", array);
            }

            json.put("exceptionInfo", j);
        } catch (Throwable t) {
            Logger.printError(t);
        }
    }

    @Override
    public String toString() {
        // Serializes the current contents of json, so the text reflects only keys put so far.
        return json.toString();
    }
}
