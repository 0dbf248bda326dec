/*
 * Collects device, process and app-version details for crash reports and lays out the on-disk
 * directory tree those reports are written into. Several lookups keep their result in public
 * static fields, such as processName, totalRam, deviceId, collectorDir and pageNames, so later
 * calls skip system queries. For manufacturer and deviceModel, a non-empty preset value is
 * returned as is. Directory helpers build paths under GlobalConfig.collectorDir and create each
 * level on demand, nesting crash folders as crash, then type, then process, then timestamp. The
 * remaining helpers cover files, streams, zips and hashing; many of them log failures and return
 * fallbacks such as "", -1 or "unknown" instead of throwing.
 */
package com.mm.rifle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. Of the cached lookups, only getTotalRam is synchronized.
 */
public class CrashUtils {
    public static String manufacturer;
    public static String deviceModel;
    public static String processName;
    public static long totalRam = -1;
    /**
     * Per-activity cache for getPageName: first holds the result for fullName true, second the
     * result for fullName false. Weak keys let an entry drop once its activity is collected. It is
     * created on the first getPageName call.
     */
    public static Map<Activity, MutablePair<String, String>> pageNames;

    /**
     * A non-empty preset deviceModel wins. Otherwise Build.MODEL is used, URL-encoded if it holds
     * control or non-ASCII characters. The computed value is not stored back into deviceModel.
     */
    public static String getDeviceModel() {
        if (!TextUtils.isEmpty(deviceModel)) {
            return deviceModel;
        }
        if (TextUtils.isEmpty(Build.MODEL)) {
            return "unknown";
        }
        if (containsNonPrintable(Build.MODEL)) {
            return urlEncode(Build.MODEL);
        }
        return Build.MODEL;
    }

    /**
     * Same order as getDeviceModel: preset, then Build.MANUFACTURER or a fixed placeholder,
     * URL-encoded when not plain printable ASCII. Nothing is cached.
     */
    public static String getManufacturer() {
        if (!TextUtils.isEmpty(manufacturer)) {
            return manufacturer;
        }
        String temp = Build.MANUFACTURER;
        if (TextUtils.isEmpty(temp)) {
            temp = "unknow manufacturer";
        }
        if (containsNonPrintable(temp)) {
            temp = urlEncode(temp);
        }
        return temp;
    }


    /**
     * Form-encodes as UTF-8, so "Pixel 7" becomes "Pixel+7". If encoding throws, a fixed fallback
     * literal is returned instead of propagating.
     */
    public static String urlEncode(String msg) {
        try {
            msg = URLEncoder.encode(msg, "UTF-8");
        } catch (Exception ex) {
            msg = "momo";
        }
        return msg;
    }

    /**
     * True as soon as any char is at or below 0x1F (control) or at or above 0x7F (DEL and all
     * non-ASCII). For example, "Café" is true because é is 0xE9. Null or empty input gives false.
     */
    public static boolean containsNonPrintable(String msg) {
        boolean containsNonPrintable = false;
        if (!TextUtils.isEmpty(msg)) {
            for (char c : msg.toCharArray()) {
                if (c <= 0x1F || c >= 0x7F) {
                    containsNonPrintable = true;
                    break;
                }
            }
        }
        return containsNonPrintable;
    }

    /**
     * Tries the ActivityManager list of running processes first, matching on our own pid. If that
     * yields nothing, it reads /proc/<pid>/cmdline. A null context or a non-positive pid returns
     * "unknownProcess" at once.
     */
    public static String getProcessName(Context context) {
        String name = "unknownProcess";
        int pid = android.os.Process.myPid();
        if (context == null || pid <= 0) {
            return name;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            try {
                List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
                if (infos != null) {
                    ActivityManager.RunningAppProcessInfo appProcInfo = null;
                    for (ActivityManager.RunningAppProcessInfo info : infos) {
                        if (info.pid == pid) {
                            appProcInfo = info;
                            break;
                        }
                    }

                    if (appProcInfo != null) {
                        return appProcInfo.processName;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Fallback path; any failure here leaves name as "unknownProcess".
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/" + pid + "/cmdline");
            // Only the first 128 bytes are read, so a longer process name is cut short.
            byte[] buffer = new byte[128];
            int len = in.read(buffer);
            if (len > 0) {
                int realLen = len;
                for (int i = 0; i < len; ++i) {
                    // Stops at the first NUL, which separates cmdline arguments, or at any byte of
                    // 0x80 or above, since those are negative as Java bytes. For example,
                    // "com.app:remote\0" yields "com.app:remote".
                    if ((buffer[i] & 0xff) > 0x80 || buffer[i] <= 0) {
                        realLen = i;
                        break;
                    }
                }
                name = new String(buffer, 0, realLen);
            }
        } catch (Exception ignored) {
        } finally {
            closeQuietly(in);
        }
        return name;
    }

    /**
     * The first result is kept for the life of the process, including the "unknownProcess"
     * fallback.
     */
    public static String getCachedProcessName(Context context) {
        if (processName != null) {
            return processName;
        }
        processName = getProcessName(context);
        return processName;
    }

    /**
     * A non-blank strategy version code wins. Otherwise the package's versionCode is used as a
     * string, or "unknown" if the package lookup fails. The context must be non-null.
     */
    public static String getVersionCode(Context context, UserStrategy strategy) {
        if (strategy != null && strategy.getVersionCode() != null && !strategy.getVersionCode().trim().equals("")) {
            return strategy.getVersionCode();
        }
        PackageManager packageManager = context.getPackageManager();
        String code = "unknown";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            code = packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.printError(e);
        }
        return code;
    }

    /**
     * Builds "name(code)". Strategy values are used where non-blank and package info fills in the
     * rest. For example, strategy name "2.1" with a blank code gives "2.1(305)" when the package
     * versionCode is 305.
     */
    public static String getVersionInfo(Context context, UserStrategy strategy) {
        String name = strategy == null ? null : strategy.getVersionName();
        String code = strategy == null ? null : strategy.getVersionCode();

        boolean emptyName = isBlank(name);
        boolean emptyCode = isBlank(code);

        if (!emptyName && !emptyCode) {
            return name + "(" + code + ")";
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (emptyName) {
                name = packageInfo.versionName;
            }
            if (emptyCode) {
                // From API 28 the long version code is used, which includes the major version
                // bits.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    code = packageInfo.getLongVersionCode() + "";
                } else {
                    code = packageInfo.versionCode + "";
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.printError(e);
        }
        return name + "(" + code + ")";
    }

    /**
     * Whitespace-only strings count as blank.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().equals("");
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String collectorDir;

    /**
     * Computed once. getDir creates the private directory, which Android names with an "app_"
     * prefix. This cache is separate from GlobalConfig.collectorDir, which the path helpers below
     * read.
     */
    public static String getCollectorDir(Context context) {
        if (collectorDir == null) {
            collectorDir = context.getDir("crash_collector_", Context.MODE_PRIVATE).getAbsolutePath();
        }
        return collectorDir;
    }


    /**
     * Replaces whitespace and each of \ / : * ? " < > | with an underscore, so "a b:c" becomes
     * "a_b_c".
     */
    public final static String sanitizeFileName(String name) {
        return Pattern.compile("[\\s\\\\/:\\*\\?\\\"<>\\|]").matcher(name).replaceAll("_");
    }

    public static void writeFile(File file, String text) throws IOException {
        writeFileMode(file, text, false);
    }

    /**
     * With append false the file is truncated first. Text is always written as UTF-8. An
     * IOException is logged and rethrown, and the stream is closed in either case.
     */
    public static void writeFileMode(File file, String text, boolean append) throws IOException {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file, append);
            stream.write(text.getBytes(Charset.forName("UTF-8")));
        } catch (IOException e) {
            Logger.printError(e);
            throw e;
        } finally {
            closeQuietly(stream);
        }
    }

    public static void closeQuietly(Closeable stream) {
        closeAll(stream);
    }

    /**
     * Null arrays and null elements are skipped. Close errors are swallowed so that every
     * remaining closeable still gets closed.
     */
    public static void closeAll(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Copies byte by byte, then deletes the source only after the whole copy has finished. If
     * reading or writing throws, the source stays and the output may be partial. The result of
     * delete is not checked.
     */
    public static void moveFile(File inputFile, File outputFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFile);

            byte[] buffer = new byte[2048];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            inputFile.delete();
        } finally {
            closeAll(in, out);
        }
    }

    /**
     * GlobalConfig.collectorDir must be set before any of these path helpers run. The result of
     * mkdirs is not checked.
     */
    public static File getBaseDir() {
        File dir = new File(GlobalConfig.collectorDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getCrashDir() {
        File dir = new File(GlobalConfig.collectorDir, "crash");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Maps 1 to java, 2 to native, 3 to exception, and any other key to other.
     */
    public static File getCrashTypeDir(int key) {
        String name;
        switch (key) {
            case 1:
                name = "java";
                break;
            case 2:
                name = "native";
                break;
            case 3:
                name = "exception";
                break;
            default:
                name = "other";
                break;
        }
        File crashTypeDir = new File(getCrashDir(), name);
        if (!crashTypeDir.exists()) {
            crashTypeDir.mkdirs();
        }
        return crashTypeDir;
    }

    /**
     * Produces crash/<type>/<process>/<sanitized timestamp>. Returns null when mkdirs fails, which
     * also happens if that directory already exists. For example, two crashes of the same type in
     * one process within the same second hit this case.
     */
    public static File createCrashDir(int crashKeyNumber) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        File dir = new File(getProcessDir(getCrashTypeDir(crashKeyNumber)), sanitizeFileName(format.format(new Date())));
        if (!dir.mkdirs()) {
            Logger.error("create crash root dir error");
            return null;
        }
        return dir;
    }

    /**
     * Uses the cached process name from GlobalConfig.context, so every per-process folder uses the
     * name found on the first lookup.
     */
    public static File getProcessDir(File dir) {
        File fileDir = new File(dir, sanitizeFileName(getCachedProcessName(GlobalConfig.context)));
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        return fileDir;
    }

    /**
     * Logs are split per process, unlike the uploading and cache folders, which are shared by all
     * processes.
     */
    public static File getLogDir() {
        File dir = new File(getBaseDir(), "logs");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return getProcessDir(dir);
    }

    public static File getUploadingDir() {
        File dir = new File(getBaseDir(), "uploading");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getCacheDir() {
        File dir = new File(getBaseDir(), "cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }


    /**
     * When CodeBootState reports it is not enabled, each call delegates to CodeBootState.getImei
     * and nothing is cached. Otherwise the IMEIHelper result is cached in deviceId. An empty
     * result is not treated as cached, so the next call asks again.
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context context) {
        if (!CodeBootState.isEnabled()) {
            return CodeBootState.getImei(context);
        }

        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        deviceId = IMEIHelper.getImei(context);
        return deviceId;
    }

    public static String deviceId;

    /**
     * Returns 32 lowercase hex characters, two per digest byte, padding single digits so 0x0A
     * becomes "0a". Bytes come from the platform default charset. Null or empty input gives "",
     * and if MD5 is unavailable the input is returned unchanged.
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        String md5;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xFF);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                sb.append(temp);
            }
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            md5 = string;
        }
        return md5;
    }

    /**
     * Deletes depth-first, children before their parent. For a plain file listFiles returns null,
     * so only the file itself is deleted. Failed deletions are ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) {
            return;
        }
        File[] files = fileOrDirectory.listFiles();
        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteRecursive(child);
                } else {
                    child.delete();
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * True if any entry in the returned process list has foreground importance. A null list or any
     * exception gives false.
     */
    public static boolean isAppInForeground(final Context context) {
        try {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Logger.printError(e);
        }
        return false;
    }


    /**
     * Reads the whole rifle_config.json asset and returns its mappingMD5 field, or "" when the
     * field is absent. The inner handlers log and rethrow; the outer ones log again and fall
     * through to "". Bytes are decoded with the default charset.
     */
    public static String getMappingMd5(final Context context) {
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        AssetManager assets = context.getAssets();
        try {
            InputStream assetStream = assets.open("rifle_config.json");
            try {
                inputStream = new BufferedInputStream(assetStream);
                byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                while (true) {
                    int len = inputStream.read(buf);
                    if (len == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(buf, 0, len);
                }
                String jsonResult = new String(byteArrayOutputStream.toByteArray());
                JSONObject jsonObject = new JSONObject(jsonResult);
                return jsonObject.optString("mappingMD5");
            } catch (IOException e) {
                Logger.printError(e);
                throw e;
            } catch (JSONException e) {
                Logger.printError(e);
                throw e;
            } finally {
                closeAll(inputStream, byteArrayOutputStream);
            }
        } catch (IOException e) {
            Logger.printError(e);
        } catch (JSONException e) {
            Logger.printError(e);
        }
        return "";
    }

    /**
     * A missing file gives "". Otherwise the whole file is loaded into memory and decoded with the
     * default charset. Read errors are logged and rethrown.
     */
    public static String readFile(final File path) throws IOException {
        if (!path.exists()) {
            return "";
        }
        InputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            input = new BufferedInputStream(new FileInputStream(path));
            output = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];

            while (true) {
                int len = input.read(buf);
                if (len == -1) {
                    break;
                }

                output.write(buf, 0, len);
            }

            return new String(output.toByteArray());
        } catch (IOException e) {
            Logger.printError(e);
            throw e;
        } finally {
            closeAll(input, output);
        }
    }


    /**
     * 计算内存的百分比情况<br/>
     *     <p/>
     *     如果返回值是-1则代表未知
     *
     * @return 剩余内存百分比
     */
    public static int getInternalFreePercent() {
        // Percent free is avail times 100 over total, truncated. For example, 2500 of 10000 blocks
        // gives 25. The float keeps the int path from overflowing. A total of 0 casts Infinity to
        // Integer.MAX_VALUE, or NaN to 0 when avail is also 0.
        try {
            File dir = Environment.getDataDirectory();
            StatFs sf = new StatFs(dir.getPath());
            // The long-returning block counts exist from API 18; older releases use the int
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long avail = sf.getAvailableBlocksLong();
                long total = sf.getBlockCountLong();
                return (int) (avail * 100f / total);
            } else {
                int avail = sf.getAvailableBlocks();
                int total = sf.getBlockCount();
                return (int) (avail * 100f / total);
            }
        } catch (Throwable e) {
            Logger.printError(e);
        }

        return -1;
    }

    /**
     * 计算sd卡内存的百分比情况<br/>
     *     <p/>
     *     如果返回值是-1则代表未知
     *
     * @return 剩余内存百分比
     */
    public static int getExternalFreePercent() {
        // Same formula as the internal check, applied to the external storage root. Any Throwable,
        // including one thrown by StatFs, is logged and the method returns -1.
        try {
            File dir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(dir.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long avail = sf.getAvailableBlocksLong();
                long total = sf.getBlockCountLong();
                return (int) (avail * 100f / total);
            } else {
                int avail = sf.getAvailableBlocks();
                int total = sf.getBlockCount();
                return (int) (avail * 100f / total);
            }
        } catch (Throwable e) {
            Logger.printError(e);
        }

        return -1;
    }

    /**
     * Portrait returns 2; landscape and undefined both return 1.
     */
    public static int getOrientationCode(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 2;
        } else {
            return 1;
        }
    }

    private static final String MEM_INFO_PATH = "/proc/meminfo";

    /**
     * A value of -1 means not yet computed, and synchronization makes concurrent first callers
     * parse only once. A missing or unparsable entry stores 0, so that failure is cached and never
     * retried. For example, "MemTotal:  3809316 kB" yields "3809316 kB", then "3809316 KB", then
     * 3809316 × 1024 bytes.
     */
    public static synchronized long getTotalRam() {
        if (totalRam == -1) {
            long ram = 0;
            String meminfo = readKeyValue(new File(MEM_INFO_PATH), "MemTotal");
            if (!TextUtils.isEmpty(meminfo)) {
                meminfo = meminfo.toUpperCase(Locale.US);
                try {
                    if (meminfo.endsWith("KB")) {
                        // parseMemoryValue returns a long, so the product is computed in long.
                        // Even the GB factor of 1073741824 fits in an int.
                        ram = parseMemoryValue(meminfo, "KB", 1024);
                    } else if (meminfo.endsWith("MB")) {
                        ram = parseMemoryValue(meminfo, "MB", 1024 * 1024);
                    } else if (meminfo.endsWith("GB")) {
                        ram = parseMemoryValue(meminfo, "GB", 1024 * 1024 * 1024);
                    } else {
                        // unknown unit
                        Logger.error("Unexpected meminfo format while computing RAM: %s", meminfo);
                    }
                } catch (NumberFormatException e) {
                    // Cannot parse, for example "1.1GB"
                    Logger.error("Unexpected meminfo format while computing RAM: %s\n%s",
                            meminfo, Log.getStackTraceString(e));
                }
            }
            totalRam = ram;
        }
        return totalRam;
    }

    /**
     * Returns the value for the first line whose key exactly equals searchKey. It returns null if
     * the file is missing, the key is absent or reading fails.
     */
    public static String readKeyValue(final File systemFile, final String searchKey) {
        BufferedReader in = null;
        String value = null;
        if (systemFile.exists()) {
            try {
                final String delim = "\\s*:\\s*";
                in = new BufferedReader(new FileReader(systemFile), 1024);
                String line;
                while ((line = in.readLine()) != null) {
                    // The split limit of 2 breaks only at the first colon and its surrounding
                    // whitespace, so any later colons stay in the value.
                    final String[] splitLine = Pattern.compile(delim).split(line, 2);
                    if (splitLine.length > 1 && splitLine[0].equals(searchKey)) {
                        value = splitLine[1];
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.printError(e);
            } finally {
                closeWithLog(in, "Failed to close system file reader.");
            }
        }

        return value;
    }

    /**
     * A null closeable is ignored. A close error is logged rather than thrown.
     */
    public static void closeWithLog(final Closeable closeable, final String exceptionMessage) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (final IOException e) {
                Logger.printError(e);
            }
        }
    }

    /**
     * unitString is used as a regex, and the text before its first match is parsed. For example,
     * "3809316 KB" with "KB" gives 3809316. A decimal such as "1.1" throws NumberFormatException,
     * which getTotalRam catches.
     */
    public static long parseMemoryValue(final String memory, final String unitString, final int unitValue) {
        final String value = memory.split(unitString)[0].trim();
        return Long.parseLong(value) * unitValue;
    }

    /**
     * 当前系统可用内存 单位（byte）
     */
    public static long getAvailMemory(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            return info.availMem;
        } catch (Throwable e) {
            Logger.printError(e);
        }

        return -1;
    }

    /**
     * Returns the tracker's current page, or a fixed placeholder literal when it has none.
     */
    public static String getCurrentActivityName() {
        String pageName = PageTracker.getInstance().getCurrentPageName();
        if (pageName == null) {
            return "DO_NOT_EXIT_ACTIVITY";
        } else {
            return pageName;
        }
    }

    /**
     * For fullName false, returns the class's qualified name, unless the provider gives a
     * non-empty name that differs from the simple name; then the provider name is returned. For
     * fullName true, returns the provider name if non-empty, otherwise the simple name. For
     * example, with no provider, com.x.MainActivity gives "com.x.MainActivity" for false and
     * "MainActivity" for true.
     */
    public static String getPageName(Activity activity, boolean fullName) {
        String name = null;
        String simpleName;
        MutablePair<String, String> pair = null;
        // The first call only creates the map, so it always computes the name.
        if (pageNames == null) {
            pageNames = new WeakHashMap<Activity, MutablePair<String, String>>();
        } else {
            pair = pageNames.get(activity);
            if (pair != null) {
                if (fullName && pair.first != null) {
                    return pair.first;
                } else if (!fullName && pair.second != null) {
                    return pair.second;
                }
            }
        }

        // The provider is consulted only on a cache miss for the requested mode.
        if (GlobalConfig.strategy != null && GlobalConfig.strategy.getPageNameProvider() != null) {
            name = GlobalConfig.strategy.getPageNameProvider().getPageName(activity);
        }
        Class<?> clz = activity.getClass();
        simpleName = clz.getSimpleName();
        String fullClassName = clz.getName();
        if (!fullName) {
            if (!TextUtils.isEmpty(name)) {
                if (!simpleName.equals(name)) {
                    fullClassName = name;
                }
            }
        } else {
            if (TextUtils.isEmpty(name)) {
                fullClassName = simpleName;
            } else {
                fullClassName = name;
            }
        }

        // The existing pair is reused, so the cached value for the other mode survives.
        if (pair == null) {
            pair = new MutablePair<String, String>();
        }

        if (fullName) {
            pair.first = fullClassName;
        } else {
            pair.second = fullClassName;
        }

        pageNames.put(activity, pair);
        return fullClassName;
    }

    /**
     * Returns the literal "null" for a null or non-file argument. Otherwise entry names are
     * formatted like "[a, b]". An IOException returns its stack trace text instead.
     */
    public static String listZipEntries(File file) {
        if (file == null || !file.isFile()) {
            return "null";
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            List<String> names = new ArrayList<String>();
            Enumeration<?> list = zipFile.entries();
            while (list.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) list.nextElement();
                names.add(entry.getName());
            }

            return Arrays.toString(names.toArray(new String[]{}));
        } catch (IOException e) {
            return getStackTraceString(e);
        } finally {
            closeQuietly(zipFile);
        }
    }

    /**
     * Captures the full printStackTrace output, including causes, as a string.
     */
    public static String getStackTraceString(Throwable tr) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * True if any entry name ends with basic.json, whether in a subfolder or as a longer name such
     * as "xbasic.json". An unreadable zip is logged and returns false.
     */
    public static boolean hasBasicJson(File zipFile) {
        if (zipFile == null) {
            return false;
        }

        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
            Enumeration<?> list = zip.entries();
            while (list.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) list.nextElement();
                if (entry.getName().endsWith("basic.json")) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            Logger.printError(e);
        } finally {
            closeQuietly(zip);
        }

        return false;
    }
}
