/*
 * Holds the crash collector options that Rifle.init and NativeCollector read through its getters.
 * Builder collects the values with their defaults, and build passes the builder to the
 * constructor, which copies every builder field once. By default both collectors are on, page
 * history and MAC reading are on, logcat is printed for native crashes but not Java crashes, and
 * the remaining flags are false with null references.
 */
package com.mm.rifle;

/**
 * Options for the crash collector, built by {@link Builder}.
 */
public class UserStrategy {

    /**
    * crash filter and extend
     */
    public CrashCallback crashCallback;

    public IPageNameProvider pageNameProvider;

    /**
    * whether the crash is consumed
     */
    public boolean consumeCrash;

    /**
     * can read mac address
     */
    public boolean canReadMacAddress;

    /**
    * should enable native collector
     */
    public boolean nativeCollectorEnabled;

    /**
    * should enable java collector
     */
    public boolean javaCollectorEnabled;

    /**
    * app version code
     */
    public String versionCode;

    /**
    * app version name
     */
    public String versionName;

    /**
    * app channel
     */
    public String channel;

    /**
     * When set, NativeCollector tries it before System.loadLibrary. When null, System.loadLibrary
     * is used directly.
     */
    public LibraryLoader libraryLoader;

    /**
     * Passed as the last argument to nativeInit.
     */
    public boolean nativePrintOtherThread;
    public boolean recordPageHistory;

    public boolean betaVersion;

    public boolean printLogcatForJavaCrash;
    /**
     * Checked by the native crash dumpLogcat. When false, neither the abort message line nor
     * logcat is written.
     */
    public boolean printLogcatForNativeCrash;

    /**
     * Values are copied when the strategy is built, so later changes to the builder do not affect
     * this strategy.
     */
    public UserStrategy(Builder builder) {
        this.crashCallback = builder.crashCallback;
        this.consumeCrash = builder.consumeCrash;
        this.nativeCollectorEnabled = builder.nativeCollectorEnabled;
        this.javaCollectorEnabled = builder.javaCollectorEnabled;
        this.versionCode = builder.versionCode;
        this.versionName = builder.versionName;
        this.channel = builder.channel;
        this.libraryLoader = builder.libraryLoader;
        this.pageNameProvider = builder.pageNameProvider;
        this.nativePrintOtherThread = builder.nativePrintOtherThread;
        this.recordPageHistory = builder.recordPageHistory;
        this.betaVersion = builder.betaVersion;
        this.canReadMacAddress = builder.canReadMacAddress;
        this.printLogcatForJavaCrash = builder.printLogcatForJavaCrash;
        this.printLogcatForNativeCrash = builder.printLogcatForNativeCrash;
    }

    /**
     * May be null. NativeCollector wraps whatever it returns in a SymbolsCrashCallback.
     */
    public CrashCallback getCrashCallback() {
        return crashCallback;
    }

    public IPageNameProvider getPageNameProvider() {
        return pageNameProvider;
    }

    /**
     * Passed to nativeInit as consumeCrash.
     */
    public boolean isConsumeCrash() {
        return consumeCrash;
    }

    /**
     * Rifle.init copies this into CodeBootState.enabled.
     */
    public boolean isCanReadMacAddress() {
        return canReadMacAddress;
    }

    /**
     * Rifle.init calls NativeCollector.initNativeCollector only when this is true.
     */
    public boolean isEnableNativeCollector() {
        return nativeCollectorEnabled;
    }

    /**
     * Rifle.init installs JavaCrashHandler only when this is true.
     */
    public boolean isEnableJavaCollector() {
        return javaCollectorEnabled;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isRecordPageHistory() {
        return recordPageHistory;
    }

    public LibraryLoader getLibraryLoader() {
        return libraryLoader;
    }

    public boolean isNativePrintOtherThread() {
        return nativePrintOtherThread;
    }

    public boolean isBetaVersion() {
        return betaVersion;
    }

    public boolean isPrintLogcatForJavaCrash() {
        return printLogcatForJavaCrash;
    }

    public boolean isPrintLogcatForNativeCrash() {
        return printLogcatForNativeCrash;
    }

    /**
     * Builder for {@link UserStrategy}.
     */
    public static final class Builder {

        public CrashCallback crashCallback;

        public boolean consumeCrash;

        /**
         * Both collectors start enabled and have to be switched off explicitly.
         */
        public boolean nativeCollectorEnabled = true;

        public boolean javaCollectorEnabled = true;

        public String versionCode;

        public String versionName;

        public String channel;

        public LibraryLoader libraryLoader;

        public IPageNameProvider pageNameProvider;

        /**
         * Starts false, so only the crashing thread's native stack is requested unless this is
         * turned on.
         */
        public boolean nativePrintOtherThread = false;

        public boolean recordPageHistory = true;

        public boolean betaVersion;

        public boolean canReadMacAddress = true;

        public boolean printLogcatForJavaCrash = false;

        /**
         * Native crashes get logcat by default, while Java crashes do not (see
         * printLogcatForJavaCrash above).
         */
        public boolean printLogcatForNativeCrash = true;

        public Builder(){}

        public Builder crashCallback(CrashCallback crashCallback) {
            this.crashCallback  = crashCallback;
            return this;
        }

        public Builder consumeCrash(boolean consumeCrash) {
            this.consumeCrash = consumeCrash;
            return this;
        }

        /**
         * Whether to print logcat for java crash. Default is false.
         * 
         * @param printLogcatForJavaCrash true to print
         */
        public Builder setPrintLogcatForJavaCrash(boolean printLogcatForJavaCrash) {
            this.printLogcatForJavaCrash = printLogcatForJavaCrash;
            return this;
        }

        /**
         * Whether to print logcat for native crash. Default is true.
         * 
         * @param printLogcatForNativeCrash true to print
         */
        public Builder setPrintLogcatForNativeCrash(boolean printLogcatForNativeCrash) {
            this.printLogcatForNativeCrash = printLogcatForNativeCrash;
            return this;
        }

        /**
         * Whether the mac address can be read.
         * Default is true
         * 
         * @param canReadMacAddress true if can read.
         * @return builder
         */
        public Builder canReadMacAddress(boolean canReadMacAddress) {
            this.canReadMacAddress = canReadMacAddress;
            return this;
        }

        /**
         * False stops Rifle.init from calling initNativeCollector.
         */
        public Builder enableNativeCollector(boolean nativeCollectorEnabled) {
            this.nativeCollectorEnabled = nativeCollectorEnabled;
            return this;
        }

        public Builder enableJavaCollector(boolean javaCollectorEnabled) {
            this.javaCollectorEnabled = javaCollectorEnabled;
            return this;
        }

        public Builder versionCode(String versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder versionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder libraryLoader(LibraryLoader loader) {
            this.libraryLoader = loader;
            return this;
        }

        public Builder pageNameProvider(IPageNameProvider pageNameProvider) {
            this.pageNameProvider = pageNameProvider;
            return this;
        }

        public Builder nativePrintOtherThread(boolean nativePrintOtherThread) {
            this.nativePrintOtherThread = nativePrintOtherThread;
            return this;
        }

        /**
         * Whether to record page history (enabled by default)
         * 
         * @param recordPageHistory true to record
         * @return builder
         */
        public Builder recordPageHistory(boolean recordPageHistory) {
            this.recordPageHistory = recordPageHistory;
            return this;
        }

        /**
         * Marks the app as a beta version
         * 
         * @param betaVersion true for a beta version
         * @return builder
         */
        public Builder isBetaVersion(boolean betaVersion) {
            this.betaVersion = betaVersion;
            return this;
        }

        /**
         * Each call returns a new strategy, so one builder can produce several strategies that do
         * not affect each other.
         */
        public UserStrategy build() {
             return new UserStrategy(this);
        }
    }
}
