package com.mm.rifle;

/**
 * Type of a crash, written to basic.json as "crashType".
 */
public enum CrashType {
    UNKNOWN(0), JAVA(1), NATIVE(2);

    public final int value;

    CrashType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
