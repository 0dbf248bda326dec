/*
 * Captures uncaught Java exceptions, writes a JSON dump of the crashing thread's and other
 * threads' stacks, and then passes the exception on to the handler that was installed before.
 * install starts a helper thread that holds the TAG monitor, clears dumpEnabled and parks in wait.
 * The new default handler, seeing dump disabled, stores the crashing thread and throwable in the
 * static fields, wakes the helper and waits up to five seconds while the helper runs handleCrash.
 * Before the helper has started, or after it was interrupted, dumpEnabled is true and the crash is
 * handled on the crashing thread itself. handleCrash hands CrashManager a CrashInfo whose
 * dumpStack calls dumpJavaStack.
 */
package com.mm.rifle;

import android.util.Log;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JavaCrashHandler {
    private static final String TAG = "RifleJavaDump";

    /**
     * True means a crash is dumped on the thread that threw it; false means the helper thread is
     * parked and will dump it instead. Volatile because the helper writes it and crashing threads
     * read it.
     */
    public static volatile boolean dumpEnabled = true;

    /**
     * Hand-off slots from the crashing thread to the helper; in the shown code they are written
     * only while holding the TAG monitor.
     */
    public static Thread crashThread = null;
    public static Throwable crashThrowable = null;

    /**
     * Handler that was in place before install; every crash is forwarded to it after the dump
     * attempt, when it is not null.
     */
    public static UncaughtExceptionHandler defaultHandler;

    public static void install() {
        // Captured before being replaced so the chain continues to the previous handler.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (TAG) {
                    try {
                        // Cleared while holding TAG, and wait releases the monitor only once this
                        // thread is parked, so a crash arriving in between blocks on synchronized
                        // instead of missing the notify.
                        setDumpEnabled(false);
                        TAG.wait();
                        Logger.debug("dump thread run");
                        // Both must be set; a wake-up with no stored crash skips the dump.
                        if (getCrashThread() != null && getCrashThrowable() != null) {
                            handleCrashNow(getCrashThread(), getCrashThrowable());
                        }
                        // Wakes the crashing thread from its timed wait so it can forward to the
                        // default handler without sitting out the full five seconds.
                        TAG.notifyAll();
                        Logger.debug("dump thread finish");
                    } catch (InterruptedException e) {
                        Logger.printError(e);
                        // With no parked helper, later crashes must be dumped inline.
                        setDumpEnabled(true);
                    }
                }
            }
        }).start();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    synchronized (TAG) {
                        // Inline path: no helper is waiting, so the dump runs on the crashing
                        // thread.
                        if (isDumpEnabled()) {
                            handleCrashNow(t, e);
                        } else {
                            setCrashThread(t);
                            setCrashThrowable(e);
                            TAG.notifyAll();
                            try {
                                // Releases TAG so the helper can take it; returns when the helper
                                // notifies or after 5000 ms, whichever comes first, bounding how
                                // long forwarding is delayed.
                                TAG.wait(5000);
                            } catch (InterruptedException e1) {
                                Logger.printError(e1);
                            }
                            Logger.debug("finish handle exception");
                        }
                    }
                } catch (Throwable throwable) {
                    // Any failure during the dump is logged and swallowed here so the previous
                    // handler still runs.
                    Logger.printError(throwable);
                }
                if (getDefaultHandler() != null) {
                    getDefaultHandler().uncaughtException(t, e);
                }
            }
        });
    }

    /**
     * Runs the dump; a throwable raised during it is logged and rethrown unless
     * DefaultStrategies.isIgnorable accepts it. On the inline path a rethrow lands in the catch of
     * uncaughtException; on the helper thread it leaves run before notifyAll, so the crashing
     * thread resumes only when its five-second wait ends.
     */
    public static void handleCrash(Thread t, Throwable e) {
        try {
            dumpJavaCrash(t, e);
        } catch (Throwable throwable) {
            Logger.debug("catch recycle crash");
            Logger.printError(throwable);
            if (!DefaultStrategies.isIgnorable(throwable)) {
                throw throwable;
            }
        }
    }

    public static void dumpJavaCrash(Thread t, Throwable e) {
        Logger.debug("crash happened, fuck !!!", e.getMessage());
        // Times the whole dispatch so the log shows how long the dump took.
        long startTime = System.currentTimeMillis();
        dispatchCrash(t, e);
        Logger.debug("dump java crash info cost time: %s", System.currentTimeMillis() - startTime);
    }

    /**
     * Wraps t and e in a CrashInfo and passes it to CrashManager; the anonymous methods read t and
     * e only when they are called.
     */
    public static void dispatchCrash(final Thread t, final Throwable e) {
        CrashManager.getInstance().handleCrash(new CrashInfo() {
            @Override
            public void handleError(String error) {
                Logger.error(error);
            }

            @Override
            public CrashCallback getCrashCallback() {
                // Null when no strategy has been configured.
                UserStrategy strategy = GlobalConfig.strategy;
                return null == strategy ? null : strategy.getCrashCallback();
            }

            @Override
            public String getStack() {
                return Log.getStackTraceString(e);
            }

            @Override
            public String getThreadName() {
                return t.getName();
            }

            @Override
            public String getThreadId() {
                return String.valueOf(t.getId());
            }

            @Override
            public void dumpStack(File dumpDir) throws CrashException {
                dumpJavaStack(dumpDir, t, e, null);
            }

            @Override
            public void dumpLogcat(File logcatFile) {
                // Logcat is dumped when the strategy asks for it, or when e is exactly
                // OutOfMemoryError; subclasses do not match this class comparison.
                if (GlobalConfig.strategy.isPrintLogcatForJavaCrash() || e.getClass() == OutOfMemoryError.class) {
                    LogDumper.dumpLogcatAsync(logcatFile);
                }
            }

            @Override
            public int getType() {
                // Constant type code returned for every crash built here.
                return 1;
            }

            @Override
            public boolean shortUpload() {
                return true;
            }

            @Override
            public void onBasicInfoCollect(BasicInfo basicInfo) {

            }
        });
    }

    public static void throwTestCrash() {
        throw new RuntimeException("this crash is only for test");
    }

    /**
     * Writes jvm.dmp in baseDir as a JSON array: first an entry for crashThread whose stackList
     * holds numbered lines for throwable and each of its causes, then one entry per other live
     * thread with a non-empty stack. Frames whose text starts with filterPrefix are left out of
     * the crash thread's lines and crashLine; null turns filtering off. Any failure, JSON or
     * write, surfaces as CrashException.
     */
    public static void dumpJavaStack(File baseDir, Thread crashThread, Throwable throwable, String filterPrefix) throws CrashException {
        Logger.debug("start dump java stack");

        File targetJavaDumpFile = new File(baseDir, "jvm.dmp");

        try {
            JSONArray stackArray = new JSONArray();
            JSONObject javaStack = new JSONObject();
            javaStack.put("threadName", crashThread.getName());
            javaStack.put("threadId", crashThread.getId());
            javaStack.put("isCrashThread", 1);
            JSONArray crashStackList = new JSONArray();
            Throwable cause = throwable;

            // lineId counter starting at 1; it keeps running across the whole cause chain, so ids
            // are unique within the crash thread's stackList.
            int index = 1;
            StackTraceElement[] crashElements = null;
            Throwable crashException = null;
            do {
                StackTraceElement[] elements = cause.getStackTrace();
                // Keeps the stack of the last throwable visited, even if it is empty; crashLine is
                // taken from it below.
                crashElements = elements;
                if (elements != null && elements.length > 0) {
                    crashException = cause;
                    // index is still 1 only while nothing has been written, so the first throwable
                    // with frames gets no header. Each later one gets two header lines: its own
                    // class and message after "Caused by:", then the top-level throwable's class
                    // and message.
                    if (index != 1) {
                        // if has cause, has new stack
                        JSONObject crashLine = new JSONObject();
                        crashLine.put("lineId", index);
                        crashLine.put("line", "Caused by:" + cause.getClass().getName() + "(" + cause.getMessage() + ")");
                        crashStackList.put(crashLine);
                        index += 1;

                        JSONObject crashLine1 = new JSONObject();
                        crashLine1.put("lineId", index);
                        crashLine1.put("line", throwable.getClass().getName() + ":" + throwable.getMessage());
                        crashStackList.put(crashLine1);
                        index += 1;
                    }

                    for (StackTraceElement se : elements) {
                        String seString = se.toString();
                        if ((filterPrefix != null) && seString.startsWith(filterPrefix)) {
                            continue;
                        }
                        JSONObject crashLine = new JSONObject();
                        crashLine.put("lineId", index);
                        crashLine.put("line", seString);
                        crashStackList.put(crashLine);
                        index += 1;
                        // Stops after the line with lineId 9999; index is then 10000, which
                        // becomes the truncation marker's id below.
                        if (index >= 10000L) {
                            break;
                        }
                    }

                    // Reaching the cap also ends the cause walk, so deeper causes are left out.
                    if (index >= 10000L) {
                        JSONObject crashLine = new JSONObject();
                        crashLine.put("lineId", index);
                        crashLine.put("line", "too long be cutted!");
                        crashStackList.put(crashLine);
                        break;
                    }
                }
                cause = cause.getCause();
            } while (cause != null);

            javaStack.put("stackList", crashStackList);

            // Follows getCause from the last throwable that had frames down to the deepest cause,
            // at most 100 steps, so crashName and crashMessage describe the root cause. For
            // example, a RuntimeException caused by an IOException gives crashName
            // java.io.IOException.
            if (crashException != null) {
                int level = 0;
                int maxLoop = 100;
                do {
                    if (crashException.getCause() == null) {
                        break;
                    }
                    crashException = crashException.getCause();
                } while (++level < maxLoop);
            }

            // crashLine comes from crashElements: its top frame, or with a filter its first frame
            // not starting with filterPrefix; if every frame matches, crashLine is not set.
            if (crashException != null && crashElements != null && crashElements.length > 0) {
                if (filterPrefix == null) {
                    javaStack.put("crashLine", crashElements[0].toString());
                } else {
                    for (StackTraceElement se : crashElements) {
                        String seString = se.toString();
                        if (!seString.startsWith(filterPrefix)) {
                            javaStack.put("crashLine", seString);
                            break;
                        }
                    }
                }
                javaStack.put("crashName", crashException.getClass().getName());
                javaStack.put("crashMessage", crashException.getMessage());
            }

            stackArray.put(javaStack);

            Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
            for (Thread key : allStackTraces.keySet()) {
                // Compared by id; the crash thread is already the first entry.
                if (key.getId() == crashThread.getId()) {
                    continue;
                }
                StackTraceElement[] threadStack = allStackTraces.get(key);
                // Threads with no frames get no entry at all.
                if (threadStack == null || threadStack.length == 0) {
                    continue;
                }
                javaStack = new JSONObject();
                javaStack.put("threadName", key.getName());
                javaStack.put("threadId", key.getId());
                javaStack.put("isCrashThread", 0);
                JSONArray threadStackList = new JSONArray();

                index = 1;
                for (StackTraceElement se2 : threadStack) {
                    JSONObject crashLine = new JSONObject();
                    crashLine.put("lineId", index);
                    crashLine.put("line", se2.toString());
                    threadStackList.put(crashLine);
                    index += 1;
                    // Same 10000-line cap as for the crash thread, but here the marker is added
                    // inside the loop.
                    if (index >= 10000L) {
                        crashLine = new JSONObject();
                        crashLine.put("lineId", index);
                        crashLine.put("line", "too long be cutted!");
                        threadStackList.put(crashLine);
                        break;
                    }
                }

                javaStack.put("stackList", threadStackList);

                stackArray.put(javaStack);
            }
            Logger.debug("start write java stack");
            CrashUtils.writeFile(targetJavaDumpFile, stackArray.toString());
            Logger.debug("write java stack finish");
        } catch (Exception e1) {
            throw new CrashException(e1);
        }
    }

    public static void setDumpEnabled(boolean dumpEnabled) {
        JavaCrashHandler.dumpEnabled = dumpEnabled;
    }

    public static Thread getCrashThread() {
        return crashThread;
    }

    public static Throwable getCrashThrowable() {
        return crashThrowable;
    }

    /**
     * Single entry point used by both the inline path and the helper thread.
     */
    public static void handleCrashNow(Thread t, Throwable e) {
        handleCrash(t, e);
    }

    public static boolean isDumpEnabled() {
        return dumpEnabled;
    }

    public static void setCrashThread(Thread crashThread) {
        JavaCrashHandler.crashThread = crashThread;
    }

    public static void setCrashThrowable(Throwable crashThrowable) {
        JavaCrashHandler.crashThrowable = crashThrowable;
    }

    public static UncaughtExceptionHandler getDefaultHandler() {
        return defaultHandler;
    }
}
