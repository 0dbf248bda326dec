/*
 * Gathers a diagnostic snapshot of the current process into one file: memory summary, the DebugLog
 * buffer, several /proc entries, recent logcat lines and the open file descriptor list.
 * dumpLogcatAsync runs the whole dump on a worker thread and blocks the caller until that thread
 * signals completion or two seconds pass, whichever comes first. Each section is appended in turn
 * through appendToFile, which also echoes it to Logger. Failures are logged per section so that
 * later sections still run.
 */
package com.mm.rifle;

import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LogDumper {

    /**
     * Runs runDump on a new thread and waits up to 2000 ms for it, so a slow dump cannot block the
     * caller indefinitely.
     */
    public static void dumpLogcatAsync(final File dstFile) {
        // Identical string literals are interned, so every use of "logcatLocker" locks the same
        // object. Holding it before starting the thread means the worker's notify cannot run until
        // this thread is already inside wait.
        synchronized ("logcatLocker") {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        runDump(dstFile);
                    } catch (Throwable e) {
                        Logger.printError(e);
                    } finally {
                        // Entered only once the caller's wait has released the lock. It runs after
                        // both success and failure, so the caller wakes early in either case.
                        synchronized ("logcatLocker") {
                            try {
                                "logcatLocker".notify();
                                Logger.info("notify logcat dump finish");
                            } catch (Throwable e) {
                                Logger.printError(e);
                            }
                        }
                    }
                }
            }).start();
            // wait releases the lock and returns on notify or after 2000 ms. The same message is
            // logged in both cases.
            try {
                "logcatLocker".wait(2000);
                Logger.info("receive logcat dump finish");
            } catch (InterruptedException e) {
                Logger.printError(e);

            }
        }
    }

    /**
     * Writes each section in a fixed order. A failing logcat or ls step deletes dstFile, but the
     * steps after it still run.
     */
    public static void dumpAll(File dstFile) {
        int pid = android.os.Process.myPid();
        StringBuilder out = new StringBuilder();

        // 添加 android.os.Debug.MemoryInfo 信息
        out.append("======================>android.os.Debug.MemoryInfo:\n")
                .append(memoryInfoText());
        appendToFile(out.toString(), dstFile);

        appendToFile(DebugLog.dumpLogs(), dstFile);
        dumpFileContents("/proc/meminfo", dstFile);
        dumpFileContents("/proc/" + pid + "/status", dstFile);

        // Times only the logcat and fd steps, not the sections before them.
        long startTime = System.currentTimeMillis();

        // Requests logcat in dump-and-exit mode on the main buffer in threadtime format. It keeps
        // the last 1000 lines for this pid at level D and above.
        List<String> commandLine = new ArrayList<>();
        commandLine.add("logcat");
        commandLine.add("-b");
        commandLine.add("main");
        commandLine.add("-d");
        commandLine.add("-v");
        commandLine.add("threadTime");
        commandLine.add("-t");
        commandLine.add("1000");
        commandLine.add("--pid");
        commandLine.add(pid + "");
        commandLine.add("*:D");

        // With -f, logcat writes into dstFile itself rather than to its standard output.
        commandLine.add("-f");
        commandLine.add(dstFile.getAbsolutePath());

        try {
            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()), 1024);
            StringBuilder info = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                info.append(line);
                info.append("\n");
            }
            // Waits for logcat to exit before the next section is appended, so its output and the
            // limits section do not interleave.
            process.waitFor();
        } catch (Throwable e) {
            Logger.printError(e);
            dstFile.delete();
        }

        // 进程限制信息
        dumpFileContents("/proc/" + pid + "/limits", dstFile);

        // fd count
        List<String> cmdLine = new ArrayList<>();
        cmdLine.add("ls");
        cmdLine.add("-l");
        String fdPath = "/proc/" + pid + "/fd";
        cmdLine.add(fdPath);
        // File.list returns null when the directory cannot be read, so the count falls back to 0.
        String[] lstFd = new File(fdPath).list();
        int fdCount = lstFd == null ? 0 : lstFd.length;

        try {
            Process process = Runtime.getRuntime().exec(cmdLine.toArray(new String[0]));
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()), 1024);
            StringBuilder info = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                info.append(line);
                info.append("\n");
            }
            process.waitFor();
            // The header carries the entry count taken from File.list, followed by the ls -l
            // listing read from the process output.
            appendToFile("======================>fd count: " + fdCount + "\n" + info.toString(), dstFile);
        } catch (Throwable e) {
            Logger.printError(e);
            dstFile.delete();
        }

        Logger.info("dumpLogcatToFile cost time: " + (System.currentTimeMillis() - startTime));

    }

    /**
     * Builds a right-aligned table: labels are padded to 21 characters and values to 8. Any
     * exception leaves only the rows added before it.
     */
    public static String memoryInfoText() {
        StringBuilder out = new StringBuilder();
        out.append(" Process Summary (From: android.os.Debug.MemoryInfo)").append("\n");
        out.append(String.format(Locale.US, "%21s %8s\n", "", "Pss(KB)"));
        out.append(String.format(Locale.US, "%21s %8s\n", "", "------"));

        try {
            Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memoryInfo);
            // From API 23, values come straight from the named summary stats.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                out.append(String.format(Locale.US, "%21s %8s\n", "Java Heap:", memoryInfo.getMemoryStat("summary.java-heap")));
                out.append(String.format(Locale.US, "%21s %8s\n", "Native Heap:", memoryInfo.getMemoryStat("summary.native-heap")));
                out.append(String.format(Locale.US, "%21s %8s\n", "Code:", memoryInfo.getMemoryStat("summary.code")));
                out.append(String.format(Locale.US, "%21s %8s\n", "Stack:", memoryInfo.getMemoryStat("summary.stack")));
                out.append(String.format(Locale.US, "%21s %8s\n", "Graphics:", memoryInfo.getMemoryStat("summary.graphics")));
                out.append(String.format(Locale.US, "%21s %8s\n", "Private Other:", memoryInfo.getMemoryStat("summary.private-other")));
                out.append(String.format(Locale.US, "%21s %8s\n", "System:", memoryInfo.getMemoryStat("summary.system")));
                out.append(String.format(Locale.US, "%21s %8s %21s %8s\n", "TOTAL:", memoryInfo.getMemoryStat("summary.total-pss"), "TOTAL SWAP:", memoryInfo.getMemoryStat("summary.total-swap")));
            } else {
                // Before API 23, private-dirty figures stand in for heap sizes, and the "~" prefix
                // marks them as approximate.
                out.append(String.format(Locale.US, "%21s %8s\n", "Java Heap:", "~ " + memoryInfo.dalvikPrivateDirty));
                out.append(String.format(Locale.US, "%21s %8s\n", "Native Heap:", memoryInfo.nativePrivateDirty + ""));
                out.append(String.format(Locale.US, "%21s %8s\n", "Private Other:", "~ " + memoryInfo.otherPrivateDirty));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // System is total PSS minus private pages. For example, PSS 50000 with dirty
                    // 30000 and clean 5000 gives 15000.
                    int tPss = memoryInfo.getTotalPss() - memoryInfo.getTotalPrivateDirty() - memoryInfo.getTotalPrivateClean();
                    out.append(String.format(Locale.US, "%21s %8s\n", "System:", tPss + ""));
                } else {
                    // Clean pages are not subtracted on this branch, so the value is prefixed with
                    // "~".
                    int tPss = memoryInfo.getTotalPss() - memoryInfo.getTotalPrivateDirty();
                    out.append(String.format(Locale.US, "%21s %8s\n", "System:", "~ " + tPss));
                }

                out.append(String.format(Locale.US, "%21s %8s\n", "TOTAL:", memoryInfo.getTotalPss() + ""));

            }
        } catch (Exception e) {
            Logger.printError(e);
        }

        return out.toString();
    }

    /**
     * Appends a header line naming the path, then the file's text. A read failure is logged and
     * nothing is appended.
     */
    public static void dumpFileContents(String path, File dstFile) {
        try {
            String procStatus = CrashUtils.readFile(new File(path));
            appendToFile("======================>" + path + "\n" + procStatus, dstFile);
        } catch (IOException e) {
            Logger.printError(e);
        }
    }

    /**
     * Logs the section, then hands it to CrashUtils.writeFileMode with the flag true. Write errors
     * are logged, not thrown.
     */
    public static void appendToFile(String content, File dstFile) {
        try {
            Logger.info(content);
            CrashUtils.writeFileMode(dstFile, content, true);
        } catch (IOException e) {
            Logger.printError(e);
        }
    }

    /**
     * Synchronous entry point used by the worker thread in dumpLogcatAsync.
     */
    public static void runDump(File dstFile) {
        dumpAll(dstFile);
    }
}
