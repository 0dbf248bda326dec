/*
 * Keeps one shared static list of debug strings and joins them, under a header line, into a single
 * newline-separated block.
 */
package com.mm.rifle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores debug log entries and formats them as one text block.
 */
public class DebugLog {
    public static List<String> logs = new ArrayList<>();

    public static String dumpLogs() {
        // An empty list yields an empty string rather than a lone header.
        if (logs.isEmpty()) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("=========================>DebugLog:\n");
            for (String entry : logs) {
                builder.append(entry);
                // Every entry, the last included, ends with a newline.
                builder.append("\n");
            }
            return builder.toString();
        }
    }
}
