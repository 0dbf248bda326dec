package com.mm.rifle;

import android.content.Context;

/**
 * Defaults used when the app gives no strategy.
 */
public class DefaultStrategies {

    public static UserStrategy createDefault(Context context) {
        return new UserStrategy.Builder().build();
    }

    /**
     * A failure inside Rifle's own handling is swallowed when it is an Exception; an Error is thrown on.
     */
    public static boolean isIgnorable(Throwable throwable) {
        return throwable instanceof Exception;
    }
}
