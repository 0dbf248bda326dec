/*
 * Checks parameters against a length limit and for null; in strict mode each problem is thrown,
 * otherwise it is logged and the call continues with a usable result.
 */
package com.mm.rifle;

public class ParamChecker {
    public final int maxLength;
    public boolean strict;

    public ParamChecker(int maxLength, boolean strict) {
        this.maxLength = maxLength;
        this.strict = strict;
    }

    /* Return possibly truncated string */
    public String truncate(String input) {
        // input must be non-null; for example, maxLength 5 turns "abcdefg" into "abcde" after
        // reporting the error.
        if (input.length() > maxLength) {
            String msg = String.format("String is too long, truncating to %d characters", maxLength);
            handleError(new IllegalArgumentException(msg));
            return input.substring(0, maxLength);
        } else {
            return input;
        }
    }

    public boolean reportIfNull(Object obj, String paramName) {
        if (obj == null) {
            handleError(new NullPointerException(paramName + " must not be null"));
            // true tells the caller the value is null; in strict mode the exception is thrown
            // before this return.
            return true;
        } else {
            return false;
        }
    }


    public final void handleError(RuntimeException error) {
        if (strict) {
            throw error;
        } else {
            // Logged only in debug mode, so non-strict errors are otherwise silent.
            Logger.printError(error);
        }
    }
}
