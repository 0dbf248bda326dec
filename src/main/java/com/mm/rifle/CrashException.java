package com.mm.rifle;

/**
 * Checked exception that wraps a cause, optionally with a message.
 */
public class CrashException extends Exception {

    public CrashException(String message, Throwable cause) {
        super(message, cause);
    }

    public CrashException(Throwable throwable) {
        super(throwable);
    }
}
