package com.jd.jim.cli.util;

import java.util.concurrent.TimeUnit;

/**
 * Converts a timeout in any unit to the unit a command takes.
 */
public final class TimeoutUtils {

    private TimeoutUtils() {
    }

    public static long toSeconds(long timeout, TimeUnit unit) {
        return unit.toSeconds(timeout);
    }

    public static long toMillis(long timeout, TimeUnit unit) {
        return unit.toMillis(timeout);
    }
}
