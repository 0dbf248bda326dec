/*
 * Records a single crash into its own directory and then sends it. handleCrash first claims that
 * directory in the shared handlingPaths map so that two threads cannot fill the same directory. It
 * then writes basic.json, built from cached session data plus live device readings, and adds
 * logcat, buffered logs and the stack dump. Once the claim is released it may do a quick upload
 * and, for JAVA or NATIVE types, flush stored records and app logs. Basic info must be saved
 * before logs and stack; failing steps stop early and call reportAbort with codes 1 to 4.
 */
package com.mm.rifle;

import android.content.Context;
import android.util.Log;

import com.mm.rifle.log.AppLogReporter;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CrashManager {
    /**
     * Key and value are both the absolute path of a crash directory. An entry exists only while
     * handleCrash is collecting files into that directory, and ConcurrentHashMap lets crash
     * handlers on different threads claim a path atomically.
     */
    public static Map<String, String> handlingPaths = new ConcurrentHashMap<>();

    /**
     * The JVM initializes this holder class at most once, so sInstance is created once, on first
     * use of the holder, and then shared.
     */
    public static class InstanceHolder {
        public static CrashManager sInstance = new CrashManager();

        public static CrashManager get() {
            return sInstance;
        }
    }

    public static CrashManager getInstance() {
        return InstanceHolder.get();
    }

    public CrashManager() {

    }

    /**
     * Starts from a copy of the cached session fields, then overwrites or adds readings taken at
     * crash time: memory, disk, orientation, foreground state, thread, time and current page.
     */
    public static BasicInfo buildBasicInfo(File crashInfoDir, int crashType, String threadName, String threadId) {
        BasicInfo basicInfo = new BasicInfo();
        fillBasicInfo(basicInfo);

        Context context = GlobalConfig.context;

        long totalRam = CrashUtils.getTotalRam();
        long freeRam = CrashUtils.getAvailMemory(GlobalConfig.context);
        // Multiplying by 100.0f turns the sum into float before dividing, so the ratio is not
        // truncated to 0. For example, free 1,000,000 over total 4,000,000 gives 25. A
        // non-positive reading stores -1 instead.
        if (totalRam > 0 && freeRam > 0) {
            basicInfo.setRamLeft((int)(100.0f* freeRam / totalRam));
        } else {
            basicInfo.setRamLeft(-1);
        }
        basicInfo.setDiskLeft(CrashUtils.getInternalFreePercent());
        basicInfo.setSdcardLeft(CrashUtils.getExternalFreePercent());
        basicInfo.setDeviceOrientation(CrashUtils.getOrientationCode(context));

        // Codes 1 and 3 both give JAVA and are told apart only by rifleType 1 versus 2; code 2
        // gives NATIVE. Any other code leaves crash type and rifle type unset on the new
        // BasicInfo.
        switch (crashType) {
            case 1:
                basicInfo.setCrashType(CrashType.JAVA);
                basicInfo.setRifleType(1);
                break;
            case 2:
                basicInfo.setCrashType(CrashType.NATIVE);
                basicInfo.setRifleType(1);
                break;
            case 3:
                basicInfo.setCrashType(CrashType.JAVA);
                basicInfo.setRifleType(2);
                break;
        }

        boolean isForeground = CrashUtils.isAppInForeground(GlobalConfig.context);
        basicInfo.setIsForeground(isForeground ? 1 : 0);

        // For example, name "main" and id "1" give "main(1)".
        basicInfo.setThreadName(threadName + "(" + threadId + ")");

        long crashTimeMillis = System.currentTimeMillis();
        basicInfo.setCrashTimeMillis(crashTimeMillis);
        basicInfo.setCompletePageName(CrashUtils.getCurrentActivityName());

        return basicInfo;
    }

    /**
     * Copies each per-session field from the cached settings object; the values are assigned as
     * returned by its getters.
     */
    public static void fillBasicInfo(BasicInfo basicInfo) {
        BasicInfo basicInfoCache = GlobalConfig.settings.getCrashInfo();

        basicInfo.setUserId(basicInfoCache.getUserId());
        basicInfo.setStartTimeMillis(basicInfoCache.getStartTimeMillis());
        basicInfo.setUserAttributes(basicInfoCache.getUserAttributes());
        basicInfo.setPackageName(basicInfoCache.getPackageName());
        basicInfo.setProcess(basicInfoCache.getProcess());
        basicInfo.setAppVersion(basicInfoCache.getAppVersion());
        basicInfo.setAppVersionCode(basicInfoCache.getAppVersionCode());
        basicInfo.setSysVerName(basicInfoCache.getSysVerName());
        basicInfo.setSysVerCode(basicInfoCache.getSysVerCode());
        basicInfo.setArchitecture(basicInfoCache.getArchitecture());
        basicInfo.setModel(basicInfoCache.getModel());
        basicInfo.setManufacturer(basicInfoCache.getManufacturer());
        basicInfo.setChannel(basicInfoCache.getChannel());
        basicInfo.setDeviceId(basicInfoCache.getDeviceId());
        basicInfo.setRoot(basicInfoCache.isRoot());
        basicInfo.setMappingMD5(basicInfoCache.getMappingMD5());
        basicInfo.setSdkVersionNumber(basicInfoCache.getSdkVersionNumber());
        basicInfo.setNativeSdkVersionNumber(basicInfoCache.getNativeSdkVersionNumber());
        basicInfo.setRom(basicInfoCache.getRom());
        basicInfo.setFilter(basicInfoCache.getFilter());
    }

    /**
     * Returns true only while some handleCrash call still holds this path in handlingPaths.
     */
    public boolean isRepeatSubmit(String id) {
        if (handlingPaths.containsKey(id)) {
            return true;
        }
        return false;
    }

    public void handleCrash(CrashInfo crashInfo) {
        Logger.info("start handle ---> ");
        CrashCallback listener = crashInfo.getCrashCallback();
        int type = crashInfo.getType();
        CrashType crashType = toCrashType(type);
        // Code 3 maps to UNKNOWN here, so for it no onCrashStart callback is made and no stored
        // records are flushed. Its files are still saved and may still go through the quick
        // upload.
        boolean isApp = crashType != CrashType.UNKNOWN;
        if (isApp) {
            Logger.info("---> invoke callback");
            if (listener != null) {
                listener.onCrashStart(crashType, crashInfo.getStack());
            }
        }
        Logger.info("---> build crash dir");
        File dir = CrashUtils.createCrashDir(crashInfo.getType());
        // Abort code 1; nothing has been registered in handlingPaths yet, so there is nothing to
        // release.
        if (dir == null || !dir.exists()) {
            crashInfo.handleError("crash save dir error");
            if (dir != null) {
                dir.delete();
            }
            AppLogReporter.getInstance().reportAbort(1, null);
            return;
        }
        String id=dir.getAbsolutePath();
        try{
        // put returns the previous value, so a non-null result means another thread already
        // claimed this path; checking and claiming happen in one atomic step. Abort code 2.
        if (handlingPaths.put(id, id) != null) {
            Logger.info("Repeat submit， return false");
            dir.delete();
            AppLogReporter.getInstance().reportAbort(2, null);
            return;
        }

        Logger.info("---> save basic info");
        BasicInfo basicInfo = buildBasicInfo(dir, type, crashInfo.getThreadName(),
                crashInfo.getThreadId());
        // Hands the collected info to crashInfo before it is written, so changes made there end up
        // in basic.json.
        crashInfo.onBasicInfoCollect(basicInfo);
        // Abort code 3; the whole directory is deleted, so no partial report stays on disk.
        if (!saveBasicInfo(dir, basicInfo)) {
            crashInfo.handleError("save basic info error");
            CrashUtils.deleteRecursive(dir);
            AppLogReporter.getInstance().reportAbort(3, null);
            return;
        }

        Logger.info("---> save logs");
        File logcatFile = new File(dir, "logcat.log");
        crashInfo.dumpLogcat(logcatFile);
        File logFiles = new File(dir, "logs");
        GlobalConfig.logBuffer.saveLogToFile(logFiles);
        // A missing logs file is reported through handleError but does not stop handling.
        if (!logFiles.exists()) {
            crashInfo.handleError("save log file error");
        }
        Logger.info("---> dump stack");
        // A CrashException from the stack dump deletes the directory and aborts with code 4,
        // sending the stack trace string along.
        try {
            crashInfo.dumpStack(dir);
        } catch (CrashException e) {
            crashInfo.handleError("dump stack error");
            Logger.printError(e);
            CrashUtils.deleteRecursive(dir);
            AppLogReporter.getInstance().reportAbort(4, Log.getStackTraceString(e));
            return;
        }
        Logger.info("---> go upload");
        }finally {
            // Runs on every path out of the try block, early returns included, so the claim is
            // released before any upload starts.
            handlingPaths.remove(id);
        }
        if (crashInfo.shortUpload()) {
            FastUploader uploader = new FastUploader();
            // The last argument is true once more than 3000 ms have passed since the cached start
            // time. For example, start 10,000 and now 12,500 give 2,500, so it is false.
            final boolean result = uploader.uploadAndWait(dir, crashInfo.getType(), System.currentTimeMillis() - GlobalConfig.settings.getStartTimeMillis() > 3000);
            Logger.info("upload crash : %s ", result);
        }
        if (isApp) {
            FastUploader uploader = new FastUploader();
            uploader.uploadStoredRecords();
            AppLogReporter.getInstance().uploadOrSave();
        }
        Logger.info("handle finish --->");
    }

    /**
     * Logs the serialized info, then writes it as basic.json; returns false only when writeFile
     * throws IOException.
     */
    public final boolean saveBasicInfo(File dir, BasicInfo info) {
        String infoStr = info.toString();
        Logger.info("crash happen, basicInfo: %s", infoStr);
        File basicInfoFile = new File(dir, "basic.json");
        try {
            CrashUtils.writeFile(basicInfoFile, infoStr);
        } catch (IOException e) {
            Logger.printError(e);
            return false;
        }
        return true;
    }

    /**
     * Only codes 1 and 2 are recognised; 3 becomes UNKNOWN here even though buildBasicInfo treats
     * it as JAVA.
     */
    public final CrashType toCrashType(int type) {
        switch (type) {
            case 1:
                return CrashType.JAVA;
            case 2:
                return CrashType.NATIVE;
            default:
                return CrashType.UNKNOWN;
        }
    }
}
