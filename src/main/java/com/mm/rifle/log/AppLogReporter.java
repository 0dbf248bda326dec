/*
 * Builds JSON event records for SDK activity (start, aborts, upload attempts, stack files and
 * empty directories) and queues most of them in an in-memory array. uploadOrSave drains that array
 * and sends it as one batch; if the send fails, it saves the batch to local storage, merged with
 * anything already saved there. When the app comes to the foreground, onForeground sends the saved
 * batch on a background thread and clears storage when the send succeeds. reportEmptyDir is the
 * exception: it sends its record at once instead of queueing it. One shared instance comes from
 * getInstance, created through a holder class on first access.
 */
package com.mm.rifle.log;

import android.text.TextUtils;

import com.mm.rifle.BackgroundExecutor;
import com.mm.rifle.GlobalConfig;
import com.mm.rifle.LocalStorage;
import com.mm.rifle.Logger;
import com.mm.rifle.PageTracker;
import com.mm.rifle.SdkSettings;
import com.mm.rifle.ServerApi;
import com.mm.rifle.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class collecting log info
 */
public class AppLogReporter implements PageTracker.ForegroundListener {

    /**
     * Keeps a second foreground event from starting another background upload; it is set on the
     * calling thread and cleared in the worker's finally block.
     */
    private boolean isUploading = false;

    private AppLogReporter() {
    }

    public static AppLogReporter getInstance() {
        return AppLogReporterHolder.getInstance();
    }

    @Override
    public void onForeground() {
        // While an upload is in flight, this returns at once so the same saved batch is not sent
        // twice.
        if (isUploading) {
            return;
        }

        isUploading = true;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String events = LocalStorage.getEventLocal();
                    // With nothing saved, the upload is skipped; the finally block still resets
                    // the flag.
                    if (events == null || events.equals("")) {
                        return;
                    }
                    Logger.info("upload local event data: %s", events);
                    // Storage is cleared only when the server accepts the batch, so after a
                    // failure the same text is retried on the next foreground event.
                    if (ServerApi.reportEventBatch(events)) {
                        LocalStorage.setEventLocal("");
                    }
                } finally {
                    isUploading = false;
                }
            }
        });
    }

    @Override
    public void onBackground() {

    }

    public void uploadOrSave() {
        // Draining swaps in a fresh array, so events added during the network call go into the
        // next batch and are not lost.
        String event = drainEvents().toString();
        boolean uploadRet = ServerApi.reportEventBatch(event);
        if (!uploadRet) {
            Logger.info("upload event failed, save to local");
            String saved = LocalStorage.getEventLocal();
            // Both strings are expected to be compact JSON arrays. For example, saved "[a]" and
            // new "[b]" give "[a,b]", and a new "[]" keeps the saved text as it is. When nothing
            // usable is saved, the new batch is stored unchanged.
            if (!TextUtils.isEmpty(saved) && !saved.equals("[]")) {
                // join the two arrays: the events an earlier failure saved come first
                event = event.equals("[]") ? saved : saved.substring(0, saved.length() - 1) + "," + event.substring(1);
            }
            // This overwrites storage with the merged array, so it holds every batch that has not
            // yet been delivered.
            LocalStorage.setEventLocal(event);
        }
    }

    public void reportStart() {
        JSONObject log = buildLogJson(3);
        addEvent(log);
    }

    public void reportEmptyDir(int emptyDirType) {
        // This type 4 record goes straight to reportEvent and is not queued, so it never appears
        // in a batch or in the locally saved events.
        JSONObject log = buildLogJson(4);
        try {
            log.put("emptyDirType", emptyDirType);
        } catch (JSONException e) {
            Logger.printError(e);
        }
        ServerApi.reportEvent(log);
    }

    public void reportAbort(int abortType, String msg) {
        JSONObject log = buildLogJson(1);
        try {
            log.put("logType", 1);
            log.put("abortType", abortType);
            log.put("uploaded", 2); //1 成功 0 失败 2 中断
            if (msg != null) {
                log.put("msg", msg);
            }
            // Queueing happens inside the try, so if a put throws, the record is dropped instead
            // of being queued half-filled.
            addEvent(log);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void reportUpload(boolean isSymbol, long crcCode) {
        JSONObject log = buildLogJson(1);
        try {
            log.put("uploaded", 1); //1 成功 0 失败 2 中断
            log.put("uploadType", isSymbol ? 1 : 2); //1 符号 2 堆栈
            log.put("crcCode", crcCode);
            addEvent(log);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void reportUploadResult(HttpResponse response, boolean isSymbol, long crcCode, String zipContent) {
        JSONObject log = buildLogJson(1);
        try {
            log.put("uploaded", 0); //1 成功 0 失败 2 中断
            log.put("uploadType", isSymbol ? 1 : 2); //1 符号 2 堆栈
            log.put("crcCode", crcCode);
            log.put("zipContent", zipContent);
            // Code and message are added only for a successful response with a non-empty body. A
            // body that is not JSON, or that lacks these keys, is logged, and the record is still
            // queued, possibly holding only responseCode.
            if (response != null && response.isSuccess() && !TextUtils.isEmpty(response.getBody())) {
                try {
                    JSONObject json = new JSONObject(response.getBody());
                    log.put("responseCode", json.getInt("code"));
                    log.put("responseMessage", json.getString("message"));
                } catch (JSONException e) {
                    Logger.printError(e);
                }
            }
            addEvent(log);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    public void reportStackFile(long fileSize) {
        // A type 2 record carries only the stack file size on top of the common fields.
        JSONObject log = buildLogJson(2);
        try {
            log.put("stackFileSize", fileSize);
            addEvent(log);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    /**
     * Fills the fields shared by every record. crashTimeMillis is the time the record is built,
     * and platform is always 1. If a put throws, the partly filled object is still returned.
     */
    private static JSONObject buildLogJson(int appLogType) {
        SdkSettings settings = GlobalConfig.settings;
        JSONObject log = new JSONObject();
        try {
            log.put("appId", GlobalConfig.appId);
            log.put("platform", 1);
            log.put("appLogType", appLogType);
            log.put("userId", settings.getUserId());
            log.put("startTimeMillis", settings.getStartTimeMillis());
            log.put("crashTimeMillis", System.currentTimeMillis());
            log.put("appVersion", settings.getCrashInfo().getAppVersion());
            log.put("sdkVersion", settings.getCrashInfo().getSdkVersionNumber());
            log.put("sysCode", settings.getCrashInfo().getSysVerCode());
            log.put("model", settings.getCrashInfo().getModel());
        } catch (JSONException e) {
            Logger.printError(e);
        }
        return log;
    }

    private static class AppLogReporterHolder {

        private static final AppLogReporter instance = new AppLogReporter();

        public static AppLogReporter getInstance() {
            return instance;
        }
    }

    /**
     * Guarded by the instance lock through addEvent and drainEvents. The array is replaced, never
     * cleared, so a caller of drainEvents is the only holder of the array it gets.
     */
    private JSONArray pendingEvents = new JSONArray();

    private synchronized void addEvent(JSONObject event) {
        pendingEvents.put(event);
    }

    private synchronized JSONArray drainEvents() {
        JSONArray drainedEvents = pendingEvents;
        pendingEvents = new JSONArray();
        return drainedEvents;
    }
}
