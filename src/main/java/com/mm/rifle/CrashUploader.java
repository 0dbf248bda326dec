/*
 * Zips crash directories into the uploading directory, posts each zip through ServerApi and
 * reports the outcome through AppLogReporter. uploadOnNetworkReady is the main pass: it walks the
 * crash directory tree, hands each non-empty crash directory to uploadCrashDir, then sends any
 * zips left in the uploading directory through performUpload. When offline, it registers a
 * connectivity receiver that runs the pass later on the background executor. The shared
 * isUploading flag is claimed by the first online pass, so later passes return at once while it
 * stays set. scheduleUploads runs the upload pass and then processDumpFiles, in that order, on one
 * background task.
 */
package com.mm.rifle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.mm.rifle.http.HttpResponse;
import com.mm.rifle.log.AppLogReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads crash data (directories and zips) using a background executor,
 * and processes recent .dmp files.
 */
public class CrashUploader {

    /**
     * Claimed with getAndSet(true) by uploadOnNetworkReady; the connectivity receiver reads it
     * through getUploadingFlag to decide whether to stop listening and whether to start a pass.
     */
    public static AtomicBoolean isUploading = new AtomicBoolean(false);

    /**
     * Uploads a crash directory: zips it and uploads the zip file.
     */
    public static boolean uploadCrashDir(File crashDir, int retryCount) {
        // Becomes true only when a zip was built, its source directory removed, and the server
        // accepted the upload; every early exit returns false.
        boolean startedUpload = false;
        if (crashDir.isDirectory()) {
            File[] crashContents;
            // An empty or unlistable directory is only reported; retryCount from the caller is
            // used for nothing but this report.
            if ((crashContents = crashDir.listFiles()) != null && crashContents.length != 0) {
                String dirPath;
                if (!TextUtils.isEmpty(dirPath = crashDir.getAbsolutePath())) {
                    try {
                        // A path that CrashManager reports through isRepeatSubmit is left
                        // untouched on disk, so files still being written are not zipped.
                        if (CrashManager.getInstance().isRepeatSubmit(dirPath)) {
                            Logger.error("crash is dumping, can not upload it");
                            return false;
                        }
                        Logger.debug("uploadCrashSync");
                        File uploadingDir = CrashUtils.getUploadingDir();
                        Logger.debug("start compress file");
                        // The zip name is the MD5 of the absolute path, so a given directory
                        // always maps to the same zip name, and a stale zip from an earlier
                        // attempt is deleted first.
                        String dirNameMd5 = CrashUtils.md5(crashDir.getAbsolutePath());
                        File zipFile = new File(uploadingDir, dirNameMd5 + ".zip");
                        if (zipFile.exists()) {
                            zipFile.delete();
                        }

                        ZipOutputStream zos = null;
                        try {
                            zos = new ZipOutputStream(new FileOutputStream(zipFile));
                            long zipStartTime = System.currentTimeMillis();
                            // Entries keep their relative paths under a "crash" root, e.g. a file
                            // log.txt inside the directory becomes crash/log.txt.
                            FileZipper.addFileToZip(crashDir, zos, "crash", true);
                            Logger.debug("compress log file time: %s", System.currentTimeMillis() - zipStartTime);
                        } catch (Throwable throwable) {
                            try {
                                Logger.printError(throwable);
                                AppLogReporter.getInstance().reportAbort(7, Log.getStackTraceString(throwable));
                                zipFile.delete();
                            } finally {
                                if (zos != null) {
                                    try {
                                        zos.close();
                                    } catch (IOException e) {
                                        Logger.printError(e);
                                    }
                                }
                            }
                            return false;
                        }
                        // Closing writes the end of the archive, so it has to happen before the
                        // file length is read or the zip is uploaded.
                        try {
                            zos.close();
                        } catch (IOException e) {
                            Logger.printError(e);
                        }

                        if (!zipFile.exists()) {
                            AppLogReporter.getInstance().reportAbort(6, null);
                            return false;
                        }

                        // The name is read here because the directory is deleted on the next line.
                        String dirName = crashDir.getName();
                        // From here on the zip is the only copy; if the upload fails it stays in
                        // the uploading directory, where the second loop of uploadOnNetworkReady
                        // sends it again.
                        CrashUtils.deleteRecursive(crashDir);
                        long uploadStartTime = System.currentTimeMillis();
                        long zipSize = zipFile.length();
                        // A fixed retry count of 1 is passed, giving at most two attempts
                        // regardless of this method's retryCount.
                        startedUpload = uploadCrashFile(zipFile, 1, true);
                        Logger.debug("upload zip(%d) file %s cost time: %d", zipSize, dirName, System.currentTimeMillis() - uploadStartTime);
                    } catch (Throwable throwable) {
                        Logger.printError(throwable);
                        return false;
                    }
                }
            } else {
                AppLogReporter.getInstance().reportEmptyDir(retryCount);
                startedUpload = false;
            }
        } else {
            Logger.debug("uploadCrashSync failed, error crash dir");
        }
        return startedUpload;
    }

    /**
     * Marks the upload as coming from a crash directory, which only changes what AppLogReporter
     * records.
     */
    public static boolean uploadCrashFile(File zipFile, int retryCount, boolean deleteOnSuccess) {
        return performUpload(zipFile, retryCount, deleteOnSuccess, true);
    }

    /**
     * Retries by recursion: retryCount 1 tries once, recurses with 0, tries again, and only then
     * reports the failed response, CRC32 and entry list; a zero or negative count makes exactly
     * one attempt.
     */
    public static boolean performUpload(File zipFile, int retryCount, boolean deleteOnSuccess, boolean fromCrashDir) {
        Logger.debug("perform upload crash, retry count: %d", retryCount);
        boolean success = false;
        HttpResponse response = ServerApi.uploadCrash(zipFile);
        // Success needs an HTTP success, a non-empty body and a JSON "code" of 10000 or 10005;
        // unparsable JSON or a missing code throws JSONException and counts as a failed attempt.
        if (response != null && response.isSuccess() && !TextUtils.isEmpty(response.getBody())) {
            try {
                JSONObject json = new JSONObject(response.getBody());
                int respCode = json.getInt("code");
                // both response codes count as a completed upload
                success = respCode == 10000 || respCode == 10005;
            } catch (JSONException e) {
                Logger.printError(e);
            }
        }
        if (success) {
            // The CRC32 is taken before the optional delete, since it reads the zip file.
            AppLogReporter.getInstance().reportUpload(fromCrashDir, Crc32.crc32OfFile(zipFile));
            if (deleteOnSuccess) {
                zipFile.delete();
            }
            return true;
        }
        if (retryCount <= 0) {
            // The failure report is sent once, on the last attempt only; earlier attempts just
            // recurse.
            AppLogReporter.getInstance().reportUploadResult(response, fromCrashDir, Crc32.crc32OfFile(zipFile), CrashUtils.listZipEntries(zipFile));
        } else {
            success = performUpload(zipFile, retryCount - 1, deleteOnSuccess, fromCrashDir);
        }
        return success;
    }

    /**
     * Runs the upload task plus a cleanup task (processing recent .dmp files).
     */
    public static void scheduleUploads() {
        // Both steps run one after the other on the same background task, so dump files are
        // checked only after the upload pass returns.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runUploadTask();
                runCleanupTask();
            }
        });
    }

    /**
     * Looks for .dmp files in the base directory.
     * Each one modified within the last 15 seconds is reported and deleted.
     */
    public static void processDumpFiles() {
        // A base directory that is missing or not listable gives null and ends the scan.
        File baseDir = CrashUtils.getBaseDir();
        File[] files;
        if ((files = baseDir.listFiles()) == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            // Each .dmp file younger than 15 seconds triggers one reportStart and is deleted; e.g.
            // one modified 10 s ago is handled, one modified 20 s ago stays on disk.
            if (file.getName().endsWith(".dmp") && isCurrentCrashFile(file)) {
                AppLogReporter.getInstance().reportStart();
                file.delete();
            }
        }
    }

    public static boolean isCurrentCrashFile(File file) {
        // A file that no longer exists has lastModified 0, giving a huge elapsed time and
        // therefore false.
        long elapsed = System.currentTimeMillis() - file.lastModified();
        boolean isCurrent = elapsed < 15000L;
        Logger.debug(file.getName() + " isCurrentCrashFile: " + isCurrent);
        return isCurrent;
    }

    /**
     * Uploads pending crash directories and zip files; when offline, waits for a
     * connectivity change first.
     */
    public static void uploadOnNetworkReady() {
        // Each offline call registers its own receiver and leaves the flag unset.
        if (!NetworkUtils.isNetworkConnected(GlobalConfig.context)) {
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            GlobalConfig.context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context networkContext, Intent intent) {
                    // Once a pass has claimed the flag, the receiver unregisters itself; it starts
                    // a pass only when connected and the flag is still clear.
                    if (getUploadingFlag().get()) {
                        GlobalConfig.context.unregisterReceiver(this);
                    }
                    if (NetworkUtils.isNetworkConnected(networkContext) && !getUploadingFlag().get()) {
                        BackgroundExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                runUploadTask();
                            }
                        });
                    }
                }
            }, filter);
        } else {
            // getAndSet claims the flag atomically, so only the first caller while it is clear
            // does the scan.
            if (isUploading.getAndSet(true)) {
                return;
            }
            // Upload pending crash directories
            File[] typeDirs;
            // The expected layout is crash dir, then type, then process, then crash directories;
            // plain files at any level list as null and are skipped.
            if ((typeDirs = CrashUtils.getCrashDir().listFiles()) != null && typeDirs.length != 0) {
                Logger.debug("-->  start upload origin files");
                for (File typeDir : typeDirs) {
                    File[] processDirs;
                    if ((processDirs = typeDir.listFiles()) != null && processDirs.length != 0) {
                        for (File processDir : processDirs) {
                            File[] crashDirs;
                            if ((crashDirs = processDir.listFiles()) != null && crashDirs.length != 0) {
                                for (File crashDir : crashDirs) {
                                    String crashDirName = crashDir.getName();
                                    File[] crashFiles;
                                    if ((crashFiles = crashDir.listFiles()) != null && crashFiles.length > 0) {
                                        // Passing -1 only affects the empty-directory report
                                        // inside uploadCrashDir.
                                        boolean uploaded = uploadCrashDir(crashDir, -1);
                                        Logger.debug("==> %s : %b", crashDirName, uploaded);
                                    } else {
                                        // Empty crash directories are removed without any upload.
                                        CrashUtils.deleteRecursive(crashDir);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Upload pending zip files
            File[] zipFiles;
            // Runs after the directory loop, so zips whose upload just failed there are sent again
            // in the same pass, recorded as not coming from a crash directory.
            if ((zipFiles = CrashUtils.getUploadingDir().listFiles()) != null && zipFiles.length > 0) {
                Logger.debug("--> start upload zip files");
                for (File zipFile : zipFiles) {
                    String fileName = zipFile.getName();
                    // Anything in the uploading directory that is not a .zip is removed,
                    // recursively for directories.
                    if (!fileName.endsWith(".zip")) {
                        if (zipFile.isDirectory()) {
                            CrashUtils.deleteRecursive(zipFile);
                        } else if (zipFile.exists()) {
                            zipFile.delete();
                        }
                    } else if (CrashUtils.hasBasicJson(zipFile)) {
                        boolean uploaded = performUpload(zipFile, 1, true, false);
                        Logger.debug("==> %s : %b", fileName, uploaded);
                    } else {
                        Logger.debug("zip file is block");
                        zipFile.delete();
                    }
                }
            }
        }
    }

    public static void runUploadTask() {
        CrashUploader.uploadOnNetworkReady();
    }

    public static void runCleanupTask() {
        CrashUploader.processDumpFiles();
    }

    public static AtomicBoolean getUploadingFlag() {
        return isUploading;
    }
}
