/*
 * Buffers log lines in memory and flushes them to numbered files log_N.txt in the directory from
 * CrashUtils.getLogDir, keeping at most five files. addLog appends under lock and, whenever the
 * buffer size reaches a multiple of 100, schedules SaveLogTask on BackgroundExecutor. saveLogSync
 * drains the buffer into one text block and writes it as a new rotated file. saveLogToFile flushes
 * and then renames the whole log directory to the given path. lock guards the list, while
 * saveLocker serializes saves.
 */
package com.mm.rifle;

import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.mm.rifle.log.LogEntry;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LogBuffer {
    /**
     * Read once at class load and written on every output line.
     */
    public static final int pid = Process.myPid();
    public List<LogEntry> logs = new LinkedList<LogEntry>();
    public Lock lock = new ReentrantLock();
    public final Object saveLocker = "saveLocker";
    /**
     * Sequence number of drained lines, continuing across saves; the shown saves advance it only
     * inside drainLogs while holding saveLocker.
     */
    public long logCount = 0;

    public void addLog(String type, String log) {
        if (TextUtils.isEmpty(log)) {
            return;
        }
        try {
            lock.lock();
            logs.add(new LogEntry(log, type, System.currentTimeMillis()));
            // Size counts only undrained entries, so with regular saves this fires at 100, 200 and
            // so on since the last drain.
            if (logs.size() % 100 == 0) {
                BackgroundExecutor.execute(new SaveLogTask());
            }
        } finally {
            lock.unlock();
        }
    }

    public void saveLogSync() {
        Logger.debug("saveLog2FileSync, count: %d", logCount);
        synchronized (saveLocker) {
            String log = drainLogs();
            writeRotatedLog(5, log);
        }
    }

    public void saveLogToFile(File outLog) {
        synchronized (saveLocker) {
            // synchronized is reentrant, so saveLogSync can take saveLocker again here.
            saveLogSync();
            Logger.debug("saveLog2File");
            File logDir = CrashUtils.getLogDir();
            logDir.renameTo(outLog);
        }
    }

    public final String drainLogs() {
        List<LogEntry> curLogs;
        try {
            lock.lock();
            // Copy and clear under the lock, then format outside it, so addLog is blocked only
            // briefly.
            curLogs = new ArrayList<>(logs);
            logs.clear();
        } finally {
            lock.unlock();
        }

        StringBuilder builder = new StringBuilder();
        for (LogEntry entry : curLogs) {
            String log = entry.getLog();
            byte[] logBytes;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                logBytes = log.getBytes(StandardCharsets.UTF_8);
            } else {
                logBytes = log.getBytes(Charset.forName("UTF-8"));
            }
            // Entries over 2048 UTF-8 bytes are cut to their first 2048 bytes.
            if (logBytes.length > 2048) {
                Logger.debug("log split");
                log = new String(logBytes, 0, 2048);
            }
            // Escapes newlines as a literal backslash-n so each entry stays on one line.
            log = log.replaceAll("\n", "\\\\n");
            // Line format is count|time|type|pid|text, e.g. 12|1700|E|345|boom.
            builder.append(logCount).append("|").append(entry.getTime()).append("|")
                    .append(entry.getType()).append("|").append(pid)
                    .append("|").append(log.trim()).append("\n");
            logCount ++;
        }

        return builder.toString();
    }

    public class SaveLogTask implements Runnable {
        @Override
        public void run() {
            saveLogSync();
        }
    }

    /**
     * Writes log as a new file numbered one above the highest existing log_N.txt, then deletes the
     * lowest-numbered file once maxCount files already existed. Blank input writes nothing.
     */
    public static void writeRotatedLog(int maxCount, String log) {
        if (log == null || "".equals(log.trim())) {
            return;
        }

        File logDir = CrashUtils.getLogDir();
        File[] logFiles = logDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name == null) {
                    return false;
                }

                // Accepts only names whose text between "log_" and ".txt" parses as an int.
                int start = name.indexOf("log_");
                int end = name.indexOf(".txt");
                if (start == -1 || end == -1) {
                    return false;
                }
                try {
                    Integer.parseInt(name.substring(start + 4, end));
                    return true;
                } catch (Exception e) {
                    Logger.printError(e);
                }
                return false;
            }
        });

        int max = 0;
        File target = null;
        int fileCount = 0;
        int order;
        if (logFiles != null && logFiles.length != 0) {
            order = -1;
            fileCount = logFiles.length;
            for (File file : logFiles) {
                String name = file.getName();
                name = name.substring(name.lastIndexOf("_") + 1, name.lastIndexOf("."));

                try {
                    int id = Integer.parseInt(name);
                    max = Math.max(max, id);

                    // Tracks the lowest-numbered file as the one to delete.
                    if (target == null || id < order) {
                        target = file;
                        order = id;
                    }
                } catch (Exception e) {
                    Logger.printError(e);
                }
            }
            max++;
        } else {
            max = 1;
        }

        // New file number is one above the highest found, or 1 when none exist.
        File logFile = new File(logDir, "log_" + max + ".txt");
        try {
            CrashUtils.writeFileMode(logFile, log, true);
        } catch (IOException e) {
            Logger.printError(e);
        }

        // fileCount is the count before this write, so with maxCount 5 and log_3 to log_7 present,
        // log_8 is written and log_3 deleted, leaving five files.
        if (target != null && fileCount >= maxCount) {
            target.delete();
        }
    }
}
