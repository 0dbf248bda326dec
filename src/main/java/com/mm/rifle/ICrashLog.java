package com.mm.rifle;

/**
 * The app's logger: Rifle's output goes here once set by {@link Rifle#setLogger}.
 */
public interface ICrashLog {

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void printError(String tag, Throwable t);
}
