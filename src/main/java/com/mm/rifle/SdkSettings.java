/*
 * Holds per-session values (start time, user id, custom attributes) and lazily builds one
 * BasicInfo snapshot that combines them with app and device details. Setters update their field
 * and, once the snapshot exists, forward the new value to it, so it stays current without being
 * rebuilt. Setters, addCustomData and getCrashInfo synchronize on this instance.
 */
package com.mm.rifle;

import android.content.Context;
import android.os.Build;

public class SdkSettings {
    public long startTimeMillis;
    public String userId;
    public CustomDataStore customData = new CustomDataStore();
    public BasicInfo crashInfo;


    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public synchronized void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
        if (crashInfo != null) {
            crashInfo.setStartTimeMillis(startTimeMillis);
        }
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
        if (crashInfo != null) {
            crashInfo.setUserId(userId);
        }
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Builds the snapshot on the first call and returns the same instance afterwards.
     * GlobalConfig.context must already be set, since its package name is read here.
     */
    public synchronized BasicInfo getCrashInfo() {
        if (crashInfo == null) {
            crashInfo = new BasicInfo();

            UserStrategy strategy = GlobalConfig.strategy;
            Context context = GlobalConfig.context;

            String appPackage = context.getPackageName();
            String process = CrashUtils.getCachedProcessName(GlobalConfig.context);
            String versionCode = CrashUtils.getVersionCode(GlobalConfig.context, GlobalConfig.strategy);
            String sysVerName = CrashUtils.getOsVersion();
            int sysVerCode = CrashUtils.getSdkVersion();
            String architecture = Build.CPU_ABI;
            String model = CrashUtils.getDeviceModel();
            String manufacturer = CrashUtils.getManufacturer();

            // A null user id is left unset; the start time is copied as is, zero if never set.
            if (userId != null) {
                crashInfo.setUserId(userId);
            }
            crashInfo.setStartTimeMillis(startTimeMillis);

            // Passes the store's current JSONObject, which is null if no custom data has been
            // added yet.
            crashInfo.setUserAttributes(customData.getData());

            crashInfo.setPackageName(appPackage);
            crashInfo.setProcess(process);
            crashInfo.setAppVersion(CrashUtils.getVersionInfo(GlobalConfig.context, GlobalConfig.strategy));
            crashInfo.setAppVersionCode(versionCode);
            crashInfo.setSysVerName(sysVerName);
            crashInfo.setSysVerCode(sysVerCode);
            crashInfo.setArchitecture(architecture);
            crashInfo.setModel(model);
            crashInfo.setManufacturer(manufacturer);
            // The channel is set only when a strategy with a non-null channel is configured.
            if (strategy != null && strategy.getChannel() != null) {
                crashInfo.setChannel(strategy.getChannel());
            }

            crashInfo.setDeviceId(CrashUtils.getDeviceId(GlobalConfig.context));
            crashInfo.setRoot(ExtraInfoUtils.isDeviceRooted());

            // 增加 mapping md5
            String mappingMd5 = CrashUtils.getMappingMd5(GlobalConfig.context);
            crashInfo.setMappingMD5(mappingMd5);

            crashInfo.setSdkVersionNumber(2002001);
            // A Throwable here is logged only when the native collector is enabled and is
            // otherwise ignored; the snapshot is still completed.
            try {
                crashInfo.setNativeSdkVersionNumber(1001009);
            } catch (Throwable e) {
                if (GlobalConfig.strategy.isEnableNativeCollector()) {
                    Logger.error("do not find native lib");
                    Logger.printError(e);
                }
            }
            String rom = RomUtils.getRomName();
            crashInfo.setRom(rom);
            String filter = context.getPackageName();
            crashInfo.setFilter(filter);
        }
        return crashInfo;
    }

    public synchronized void addCustomData(String key, String value) {
        customData.putString(key, value);
        if (crashInfo != null) {
            // The attributes are set again after every put because the store creates its
            // JSONObject on the first put; a snapshot built earlier would otherwise keep null.
            crashInfo.setUserAttributes(customData.getData());
        }
    }

    public synchronized void addCustomData(String key, Number value) {
        customData.putNumber(key, value);
        if (crashInfo != null) {
            crashInfo.setUserAttributes(customData.getData());
        }
    }
}
