/*
 * Formats a log message, echoes it through Logger when console printing is on, and appends it to
 * GlobalConfig.logBuffer when its level is at or above sUploadLevel. Rifle.init turns console
 * printing on from debugMode. Each level method applies the same null check, optional formatting
 * and two gates.
 */
package com.mm.rifle;

import android.util.Log;

public class RifleLog {

    public static boolean sPrintConsole;
    /**
     * The default V (1) passes every level, so all messages are buffered until the level is
     * raised.
     */
    public static LogLevel sUploadLevel = LogLevel.V;

    public enum LogLevel {
        /**
         * The numeric values set the order of the levels. A message is buffered when
         * sUploadLevel's value is less than or equal to the message level's value.
         */
        V(1), D(2), I(3), W(4), E(5);
        public final int value;

        LogLevel(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    public static void d(String tag, String format, Object... args) {
        // A null or empty tag or format drops the message from both the console and the buffer.
        if (isNull(tag, format)) {
            return;
        }
        String logString = format;
        // String.format runs only when args are given, so a format such as "100%" with no args is
        // kept literally instead of throwing.
        if (args != null && args.length != 0) {
            logString = String.format(format, args);
        }
        if (sPrintConsole) {
            Logger.debug(tag, logString);
        }
        // With sUploadLevel W (4), a D message (2) fails 4 <= 2 and is not buffered, though it may
        // still print to the console.
        if (sUploadLevel.getValue() <= LogLevel.D.getValue()) {
            GlobalConfig.logBuffer.addLog(LogLevel.D.name(), logString);
        }
    }

    public static void i(String tag, String format, Object... args) {
        if (isNull(tag, format)) {
            return;
        }
        String logString = format;
        if (args != null && args.length != 0) {
            logString = String.format(format, args);
        }
        if (sPrintConsole) {
            Logger.info(tag, logString);
        }
        if (sUploadLevel.getValue() <= LogLevel.I.getValue()) {
            GlobalConfig.logBuffer.addLog(LogLevel.I.name(), logString);
        }
    }

    public static void w(String tag, String format, Object... args) {
        if (isNull(tag, format)) {
            return;
        }
        String logString = format;
        if (args != null && args.length != 0) {
            logString = String.format(format, args);
        }
        if (sPrintConsole) {
            Logger.warn(tag, logString);
        }
        if (sUploadLevel.getValue() <= LogLevel.W.getValue()) {
            GlobalConfig.logBuffer.addLog(LogLevel.W.name(), logString);
        }
    }

    public static void e(String tag, String format, Object... args) {
        if (isNull(tag, format)) {
            return;
        }
        String logString = format;
        if (args != null && args.length != 0) {
            logString = String.format(format, args);
        }
        if (sPrintConsole) {
            Logger.error(tag, logString);
        }
        if (sUploadLevel.getValue() <= LogLevel.E.getValue()) {
            GlobalConfig.logBuffer.addLog(LogLevel.E.name(), logString);
        }
    }

    public static void e(String tag, String format, Throwable throwable, Object... args) {
        if (isNull(tag, format)) {
            return;
        }
        String logString = format;
        if (args != null && args.length != 0) {
            logString = String.format(format, args);
        }
        if (sPrintConsole) {
            // The throwable's stack trace is added after a newline, in both the console output and
            // the buffered entry.
            Logger.error(tag, logString + "\n" + Log.getStackTraceString(throwable));
        }
        if (sUploadLevel.getValue() <= LogLevel.E.getValue()) {
            GlobalConfig.logBuffer.addLog(LogLevel.E.name(), logString + "\n" + Log.getStackTraceString(throwable));
        }
    }

    public static boolean isNull(Object... args) {

        // True when the array itself is null, or when any element is null or equal to "". Only tag
        // and format are passed in, never the format args.
        if (args == null) {
            return true;
        }
        for(Object object : args) {
            if (object == null || "".equals(object)) {
                return true;
            }
        }
        return false;
    }

    public static void setPrintConsole(boolean printConsole) {
        sPrintConsole = printConsole;
    }

    public static void setUploadLevel(LogLevel uploadLevel) {
        sUploadLevel = uploadLevel;
    }
}
