/*
 * Loads the "rifle" native library once when the class initializes and records the outcome in
 * isNativeLoaded, which gates each native entry point. initNativeCollector registers a callback
 * with the native side. Each native crash then goes from dispatchNativeCrash to handleNativeCrash
 * to registerCrashTask. That last step gives CrashManager a CrashInfo that moves the minidump into
 * the crash directory, writes JVM thread stacks as JSON, and adds the abort message and logcat.
 * Throwables raised inside the callback are rethrown unless DefaultStrategies treats them as
 * ignorable.
 */
package com.mm.rifle;

import android.os.Looper;

import com.mm.rifle.log.AppLogReporter;
import com.mm.rifle.symbols.SymbolsCrashCallback;
import com.mm.rifle.symbols.SystemSymbolsUploader;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * native collector, collect native crash
 */
public class NativeCollector {

    /**
     * Only the static initializer sets this. When false, initNativeCollector and both trigger
     * methods log an error and return without calling native code.
     */
    public static boolean isNativeLoaded = false;

    static {
        synchronized (NativeCollector.class) {
            if (!isNativeLoaded) {
                boolean result = false;
                // GlobalConfig.strategy is read when this class first initializes, so a custom
                // loader only takes effect if the strategy is assigned before then. Rifle.init
                // assigns it before calling initNativeCollector.
                if (GlobalConfig.strategy != null && GlobalConfig.strategy.getLibraryLoader() != null) {
                    try {
                        result = GlobalConfig.strategy.getLibraryLoader().load("rifle");
                    } catch (Throwable throwable) {
                        Logger.error("diy library loader load lib error");
                        Logger.printError(throwable);
                    }
                }

                // Reached when there is no strategy or loader, when the loader returned false, or
                // when it threw.
                if (!result) {
                    try {
                        System.loadLibrary("rifle");
                        result = true;
                    } catch (Throwable throwable) {
                        Logger.error("system loader load lib error, compile native lib first");
                        Logger.printError(throwable);
                    }
                }

                isNativeLoaded = result;
            }
        }
    }

    /**
     * init native collector
     */
    public static void initNativeCollector() {
        if (!isNativeLoaded) {
            Logger.error("can not init native collector, compile native lib first");
            return;
        }
        // collectorDir is where the native side writes its dumps. The two flags come straight from
        // the strategy, so GlobalConfig.strategy must be non-null here.
        nativeInit(GlobalConfig.collectorDir, new NativeCrashCallback() {
            @Override
            public void onCrash(NativeCrashDescriptor info) {
                try {
                    dispatchNativeCrash(info);
                } catch (Throwable throwable) {
                    // An ignorable throwable is swallowed, and any other one propagates back
                    // through the native callback.
                    if (!DefaultStrategies.isIgnorable(throwable)) {
                        throw throwable;
                    }
                }
            }
        }, GlobalConfig.strategy.isConsumeCrash(), GlobalConfig.strategy.isNativePrintOtherThread());

        // appId is the process name, so the symbols check is scheduled only in the process whose
        // name equals the package name.
        if (GlobalConfig.context.getPackageName().equals(GlobalConfig.appId)) {
            SystemSymbolsUploader.getInstance().scheduleCheck();
        }
    }

    /**
     * initialize native
     * @param collectorDir directory the native collector writes its dumps to
     * @param callback native callback
     * @param consumeCrash whether the crash is consumed
     * @param nativePrintOtherThread whether other threads are printed
     */
    public static native void nativeInit(String collectorDir, NativeCrashCallback callback, boolean consumeCrash,
        boolean nativePrintOtherThread);

    /**
     * Forward a native crash to the handler
     * @param info crash info
     */
    public static void dispatchNativeCrash(NativeCrashDescriptor info) {
        handleNativeCrash(info);
    }

    /**
     * handle native crash
     * 
     * @param info crash info
     */
    public static void handleNativeCrash(NativeCrashDescriptor info) {
        Logger.error("here is jvm, native crash receiver, info: %s", info);
        final long handleStart = System.currentTimeMillis();

        // The file size is reported only when the native side says the dump did not succeed. It is
        // -1 if the dump path is not a regular file, and otherwise the file length, for example 0
        // for an empty file. The crash task is registered in both cases.
        if (!info.isSucceeded()) {
            File stackFile = new File(info.getDumpFilePath());
            if (!stackFile.isFile()) {
                AppLogReporter.getInstance().reportStackFile(-1);
            } else {
                long fileSize = stackFile.length();
                AppLogReporter.getInstance().reportStackFile(fileSize);
            }
        }

        registerCrashTask(info);
        Logger.info("handle native crash cost time: %d", System.currentTimeMillis() - handleStart);
    }

    /**
     * register crash task
     * @param descriptor native crash info
     */
    public static void registerCrashTask(final NativeCrashDescriptor descriptor) {
        CrashManager.getInstance().handleCrash(new CrashInfo() {

            @Override
            public void handleError(String info) {
                Logger.error(info);
            }

            @Override
            public CrashCallback getCrashCallback() {
                // The user callback may be null. It is always wrapped, so CrashManager never gets
                // a null callback from this CrashInfo.
                CrashCallback userCallback = GlobalConfig.strategy == null ? null :
                    GlobalConfig.strategy.getCrashCallback();
                return new SymbolsCrashCallback(userCallback);
            }

            @Override
            public String getStack() {
                return "native crash";
            }

            @Override
            public String getThreadName() {
                return descriptor.getThreadName();
            }

            @Override
            public String getThreadId() {
                // The int thread id is turned into its decimal string, for example 1234 becomes
                // "1234".
                return descriptor.getThreadId() + "";
            }

            @Override
            public void dumpStack(final File crashDir) throws CrashException {
                Logger.info("native collector, start dump native stack  --->");
                // The minidump is moved, not copied, to stack.dmp. If the move fails, a
                // CrashException ends dumpStack before any JVM stacks are written.
                File stackFile = new File(crashDir, "stack.dmp");
                try {
                    CrashUtils.moveFile(new File(descriptor.getDumpFilePath()), stackFile);
                } catch (IOException e) {
                    throw new CrashException("rename minidump file error", e);
                }
                Logger.info("native collector, start dump java stack --->");

                // A failure while writing JVM stacks is only logged, so the minidump already moved
                // into crashDir stays usable.
                try {
                    dumpJavaStacks(crashDir, descriptor);
                } catch (Throwable throwable) {
                    Logger.printError(throwable);
                }

                Logger.info("native collector, finish dump stack --->");
            }

            @Override
            public void dumpLogcat(File logcatFile) {
                // Writes an "abortMessage: ..." line first, then starts the asynchronous logcat
                // dump into the same file. A null abort message is written as the text "null".
                if (GlobalConfig.strategy.isPrintLogcatForNativeCrash()) {
                    try {
                        CrashUtils.writeFileMode(logcatFile, "abortMessage: " + descriptor.getAbortMessage()
                            + "\n", true);
                    } catch (IOException e) {
                        Logger.printError(e);
                    }
                    LogDumper.dumpLogcatAsync(logcatFile);
                }
            }

            @Override
            public int getType() {
                return 2;
            }

            @Override
            public boolean shortUpload() {
                return true;
            }

            @Override
            public void onBasicInfoCollect(BasicInfo basicInfo) {
                // attach the abort message if there is one
                String abortMessage = descriptor.getAbortMessage();
                // A null or whitespace-only abort message is not attached. For example, "  " is
                // skipped, while "abort: oom" is set on basicInfo.
                if (abortMessage == null || abortMessage.trim().length() == 0) {
                    return;
                }
                basicInfo.setAbortMessage(abortMessage);
            }
        });
    }

    /**
     * dump java stack
     * @param crashDir crash dir
     * @param descriptor NativeCrashDescriptor
     */
    public static void dumpJavaStacks(final File crashDir, final NativeCrashDescriptor descriptor)
        throws CrashException {
        writeJvmStacks(crashDir, descriptor);
    }

    /**
     * write jvm stacks to local
     * @param crashDir crash dir
     * @param descriptor NativeCrashDescriptor
     */
    public static void writeJvmStacks(final File crashDir, final NativeCrashDescriptor descriptor)
        throws CrashException {
        // A null map means jvm.dmp is not written at all.
        Map<Thread, StackTraceElement[]> map = ThreadStackHelper.getAllThreadStacks();
        if (map == null) {
            return;
        }

        JSONArray threadArray = new JSONArray();
        // jvm.dmp is only written when the crashing thread was found
        boolean hasWriteCrashThread = false;
        for(Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet()) {
            Thread thread = entry.getKey();
            StackTraceElement[] stackTraceElements = entry.getValue();
            // Threads with no frames are left out of the JSON entirely.
            if (stackTraceElements == null || stackTraceElements.length == 0) {
                continue;
            }

            // At most one thread is marked as the crash thread: the first one, in map iteration
            // order, that passes either the main-thread check or the JVM-thread check.
            if (!hasWriteCrashThread && (isCrashingMainThread(descriptor.getThreadName(), thread) || isJvmCrashThread(descriptor, thread, stackTraceElements))) {
                Logger.info("exit jvm stack");
                hasWriteCrashThread = true;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("threadName", thread.getName());
                    jsonObject.put("threadId", thread.getId());

                    JSONArray stackArray = new JSONArray();
                    // lineId is 1-based, so a three-frame stack gets lineIds 1, 2 and 3.
                    int index = 1;
                    for (StackTraceElement traceElement : stackTraceElements) {
                        JSONObject line = new JSONObject();
                        line.put("lineId", index);
                        line.put("line", traceElement.toString());
                        stackArray.put(line);
                        index++;
                    }

                    jsonObject.put("isCrashThread", 1);
                    jsonObject.put("stackList", stackArray);
                    threadArray.put(jsonObject);
                } catch (JSONException e) {
                    throw new CrashException(e);
                }
            } else if (stackTraceElements != null && stackTraceElements.length != 0) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("threadName", thread.getName());
                    jsonObject.put("threadId", thread.getId());

                    JSONArray stackArray = new JSONArray();
                    int index = 1;
                    for (StackTraceElement traceElement : stackTraceElements) {
                        JSONObject line = new JSONObject();
                        line.put("lineId", index);
                        line.put("line", traceElement.toString());
                        stackArray.put(line);
                        index++;
                    }

                    jsonObject.put("isCrashThread", 0);
                    jsonObject.put("stackList", stackArray);
                    threadArray.put(jsonObject);
                } catch (JSONException e) {
                    throw new CrashException(e);
                }
            }
        }

        if (hasWriteCrashThread) {
            File jvmFile = new File(crashDir, "jvm.dmp");
            try {
                // The file holds one JSON array with one object per thread, each with threadName,
                // threadId, isCrashThread and stackList.
                CrashUtils.writeFile(jvmFile, threadArray.toString());
            } catch (IOException e) {
                throw new CrashException("write jvm stack error", e);
            }
        }
    }

    /**
     * check main thread
     * @param crashThreadName crash thread name
     * @param thread thread to check
     * @return if is the crashing main thread
     */
    public static boolean isCrashingMainThread(String crashThreadName, Thread thread) {
        // Matches only the main looper's thread, and only when the crash thread name is non-null
        // and appId ends with it. For example, appId "com.example.app" with crash name
        // "example.app" matches, while "worker" does not.
        return Looper.getMainLooper().getThread() == thread && crashThreadName != null && GlobalConfig.appId.endsWith(crashThreadName);
    }

    /**
     * check jvm crash thread
     * @param descriptor crash descriptor
     * @param thread crash thread
     * @param stackTraceElements thread stack
     * @return if is jvm crash thread
     */
    public static boolean isJvmCrashThread(final NativeCrashDescriptor descriptor, Thread thread, StackTraceElement[] stackTraceElements) {
        // Every condition must hold: the descriptor marks a JVM thread, the names are equal, and
        // the top frame's text contains "(Native Method)", for example
        // "java.lang.Thread.sleep(Native Method)".
        return 
                descriptor.isJvmThread() 
                && descriptor.getThreadName() != null
                && descriptor.getThreadName().equals(thread.getName())
                && stackTraceElements.length > 0
                && stackTraceElements[0].toString().contains("(Native Method)");
    }

    /**
     * trigger native crash
     */
    public static void triggerNativeCrash() {
        // Same guard as initNativeCollector: without the library, calling the native method would
        // fail.
        if (!isNativeLoaded) {
            Logger.error("can not init native collector, compile native lib first");
            return;
        }
        nativeCrash();
    }

    /**
     * trigger native thread crash
     */
    public static void triggerNativeThreadCrash() {
        // Same guard as triggerNativeCrash, applied before the native thread crash.
        if (!isNativeLoaded) {
            Logger.error("can not init native collector, compile native lib first");
            return;
        }
        nativeThreadCrash();
    }

    /**
     * native crash
     */
    public static native void nativeCrash();

    /**
     * native thread crash
     */
    public static native void nativeThreadCrash();
}
