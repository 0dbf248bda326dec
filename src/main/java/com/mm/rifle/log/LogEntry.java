/*
 * An immutable record of one log line, with its type and a long timestamp, all final and set only
 * by the constructor.
 */
package com.mm.rifle.log;

/**
 * One line kept by RifleLog.
 */
public class LogEntry {

    public final String log;
    public final String type;
    public final long time;

    public LogEntry(String log, String type, long time) {
        this.log = log;
        this.type = type;
        this.time = time;
    }

    public String getLog() {
        return log;
    }

    public String getType() {
        return type;
    }

    public long getTime() {
        return time;
    }
}
