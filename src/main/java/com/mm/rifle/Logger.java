/*
 * Routes log output: every method returns at once unless GlobalConfig.debugMode is true, then
 * formats the message and sends it to the static logger sink if one is set, or to android.util.Log
 * otherwise. Overloads without a tag use "Rifle".
 */
package com.mm.rifle;

import android.util.Log;

// 默认Debug等级的输出必须以log开关为准则，也就是说，debug等日志在关闭开关的时候就不应该输出了
public class Logger {

    /**
     * Optional replacement sink; while it is null, output falls back to android.util.Log. Being
     * static, one assignment redirects every caller.
     */
    public static ICrashLog logger;

    public static void debug(String msg, Object... args) {
        debug("Rifle", msg, args);
    }

    public static void debug(String tag, String msg, Object... args) {
        if (!GlobalConfig.debugMode) {
            return;
        }

        // Formatting runs only when args are given, so a message with a literal % and no args is
        // logged unchanged; with args, specifiers that don't match them make String.format throw.
        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }
        if (logger != null) {
            logger.d(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static void info(String msg, Object... args) {
        info("Rifle", msg, args);
    }

    public static void info(String tag, String msg, Object... args) {
        if (!GlobalConfig.debugMode) {
            return;
        }

        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }
        if (logger != null) {
            logger.i(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg, Object... args) {
        if (!GlobalConfig.debugMode) {
            return;
        }

        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }
        if (logger != null) {
            logger.w(tag, msg);
        } else {
            Log.w(tag, msg);
        }
    }

    public static void error(String msg, Object... args) {
        error("Rifle", msg, args);
    }

    public static void error(String tag, String msg, Object... args) {
        if (!GlobalConfig.debugMode) {
            return;
        }

        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }
        if (logger != null) {
            logger.e(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    public static void printError(Throwable t) {
        printError("Rifle", t);
    }

    public static void printError(String tag, Throwable t) {
        if (!GlobalConfig.debugMode) {
            return;
        }

        if (logger != null) {
            logger.printError(tag, t);
        } else {
            // The fallback writes the full stack trace text at error level under tag.
            Log.e(tag, Log.getStackTraceString(t));
        }
    }
}
