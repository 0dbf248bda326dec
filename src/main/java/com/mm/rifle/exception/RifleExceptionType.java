/*
 * Numeric category codes for a reported exception; JAVA, the only constant, carries code 1.
 */
package com.mm.rifle.exception;

/**
 * Category of a reported exception.
 */
public enum RifleExceptionType {
    JAVA(1);

    public final int value;

    RifleExceptionType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
