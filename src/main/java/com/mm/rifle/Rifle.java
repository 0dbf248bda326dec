package com.mm.rifle;

import android.content.Context;
import android.text.TextUtils;

import com.mm.rifle.exception.RifleException;
import com.mm.rifle.exception.RifleExceptionHandler;
import com.mm.rifle.exception.RifleExceptionType;
import com.mm.rifle.referee.RefereeHostResolver;

/**
 * Facade class used for APP initialization.
 */
public class Rifle {

    /**
     * Initialization with default strategy, process is also default. debugMode also enables console logging.
     * 
     * @param context application context
     * @param userId  user id
     * @param debugMode boolean
     */
    public static void init(Context context, String userId, boolean debugMode) {
        init(context, userId, debugMode, null);
    }

    /**
     * Initialization with the given strategy, process is default. debugMode also enables console logging.
     * 
     * @param context application context
     * @param userId  user id
     * @param debugMode boolean
     * @param strategy {@link UserStrategy}
     */
    public static void init(Context context, String userId, boolean debugMode, UserStrategy strategy) {
        init(context, userId, debugMode, strategy, CrashUtils.getCachedProcessName(context));
    }

    /**
     * Initialization Rifle, set userId.
     * 
     * @param context application context
     * @param userId userId
     * @param debugMode boolean
     * @param strategy {@link UserStrategy}, the default strategy is used when null
     * @param appId name of the current process; the cached process name is used when empty.
     *            Uploads are only scheduled when it equals the package name.
     */
    public static void init(Context context, String userId, boolean debugMode, UserStrategy strategy,
        String appId) {
        // Only the first call takes effect. Later calls are ignored, including any different
        // strategy or userId passed to them.
        if (GlobalConfig.initialized) {
            // already inited
            return;
        }
        // The application context is kept rather than the context passed in.
        GlobalConfig.context = context.getApplicationContext();
        if (!TextUtils.isEmpty(appId)) {
            GlobalConfig.appId = appId;
        } else {
            GlobalConfig.appId = CrashUtils.getCachedProcessName(GlobalConfig.context);
        }
        // The filter for background tasks is installed before any step below can schedule work.
        BackgroundExecutor.setExceptionHandler(new BackgroundExecutor.ThrowableFilter() {
            @Override
            public boolean handle(Throwable throwable) {
                return DefaultStrategies.isIgnorable(throwable);
            }
        });
        GlobalConfig.collectorDir = CrashUtils.getCollectorDir(GlobalConfig.context);
        GlobalConfig.debugMode = debugMode;
        GlobalConfig.settings.setStartTimeMillis(System.currentTimeMillis());

        RifleLog.setPrintConsole(debugMode);

        // The strategy must be set before initNativeCollector. The static initializer of
        // NativeCollector reads its LibraryLoader, and nativeInit reads its flags.
        if (strategy == null) {
            GlobalConfig.strategy = DefaultStrategies.createDefault(GlobalConfig.context);
        } else {
            GlobalConfig.strategy = strategy;
        }

        if (GlobalConfig.strategy.isEnableNativeCollector()) {
            NativeCollector.initNativeCollector();
        }
        if (GlobalConfig.strategy.isEnableJavaCollector()) {
            JavaCrashHandler.install();
        }

        CodeBootState.enabled = GlobalConfig.strategy.isCanReadMacAddress();
        // This must come before setUserId, which returns early while initialized is false.
        GlobalConfig.initialized = true;

        // The raw userId is kept here, while settings receive "unknown" for a blank one.
        GlobalConfig.userId = userId;
        setUserId(userId);

        RefereeHostResolver.getInstance();

        PageTracker.getInstance().addListener(new AppStateListener());
        // only the main process schedules uploads
        if (GlobalConfig.context.getPackageName().equals(GlobalConfig.appId)) {
            CrashUploader.scheduleUploads();
        }
        CodeBootState.reportCodeBoot();
    }

    /**
     * set Logger
     *
     * @param log Logger
     */
    public static void setLogger(ICrashLog log) {
        Logger.logger = log;
    }

    /**
     * test trigger native crash
     */
    public static void testNativeCrash() {
        NativeCollector.triggerNativeCrash();
    }

    /**
     * test trigger native thread crash
     */
    public static void testNativeThreadCrash() {
        NativeCollector.triggerNativeThreadCrash();
    }

    /**
     * test trigger java crash
     */
    public static void testJavaCrash() {
        JavaCrashHandler.throwTestCrash();
    }

    /**
     * Set userId. A blank userId is replaced by "unknown".
     *
     * @param userId User Identification
     */
    public static void setUserId(String userId) {
        // A userId set before init is dropped, not queued.
        if (!GlobalConfig.initialized) {
            Logger.info("set userId error, crash collector do not initialized");
            return;
        }
        if (userId == null || TextUtils.isEmpty(userId.trim())) {
            userId = "unknown";
        }
        GlobalConfig.settings.setUserId(userId);
    }


    /**
     * put a custom user key / value pair
     * @param key key
     * @param value value
     */
    public static void putUserKeyValue(String key, String value) {
        if (!GlobalConfig.initialized) {
            Logger.info("putUserKeyValue error, crash collector do not initialized");
            return;
        }
        GlobalConfig.settings.addCustomData(key , value);
    }

    /**
     * put a custom user key / value pair
     * @param key key
     * @param value value
     */
    public static void putUserKeyValue(String key, Number value) {
        if (!GlobalConfig.initialized) {
            Logger.info("putUserKeyValue error, crash collector do not initialized");
            return;
        }
        GlobalConfig.settings.addCustomData(key , value);
    }

    /**
     * Set whether can read mac address
     *
     * @param canRead true / false
     */
    public static void setCanReadMacAddress(boolean canRead) {
        if (!GlobalConfig.initialized) {
            Logger.info("setCanReadMacAddress error, crash collector do not initialized");
            return;
        }
        CodeBootState.setEnabled(canRead);
    }

    /**
     * report the exception
     *
     * @param e  Throwable in Java
     */
    public static void reportException(Throwable e) {
        reportException(e, Thread.currentThread());
    }

    /**
     * report the exception
     *
     * <p>e.g: reportException(e, Thread.currentThread());</p>
     * @param e  Throwable in Java
     * @param thread thread the exception was thrown on
     */
    public static void reportException(Throwable e, Thread thread) {
        // A plain Throwable is wrapped as a RifleException of type JAVA.
        RifleException rifleException = new RifleException.Builder(RifleExceptionType.JAVA).build();
        reportException(rifleException, thread, e);
    }

    /**
     * report the exception
     *
     * @param rifleException  exception in Java that can build by builder
     */
    public static void reportException(final RifleException rifleException) {
        reportException(rifleException, Thread.currentThread());
    }

    /**
     * report the exception
     *
     * <p>e.g: reportException(rifleException, Thread.currentThread());</p>
     * @param rifleException exception built by its builder
     * @param throwThread thread the exception was thrown on
     */
    public static void reportException(RifleException rifleException, final Thread throwThread) {
        // The new Throwable captures the caller's stack at the point of reporting.
        reportException(rifleException, throwThread, new Throwable());
    }

    /**
     * Ignored when rifleException is null or init has not run. A null throwThread means the
     * current thread. The calling thread is recorded separately, because handling runs later on
     * the background executor.
     */
    public static void reportException(final RifleException rifleException, Thread throwThread, Throwable throwable) {
        if(rifleException == null || !GlobalConfig.initialized) {
            Logger.info("reportException error, rifle is not isInitialized");
            return;
        }
        if (throwThread == null) {
            throwThread = Thread.currentThread();
        }
        final Thread reportThread = Thread.currentThread();
        final Thread targetThread = throwThread;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CrashManager.getInstance().handleCrash(
                    new RifleExceptionHandler(targetThread, reportThread, rifleException, throwable));
            }
        });

    }
}
