package com.jd.jim.cli.util;

import java.util.concurrent.TimeUnit;

/**
 * Converts a timeout in any unit to the unit a command takes. A positive timeout shorter than
 * that unit becomes 1, not 0: an expiry of 0 deletes the key at once or is refused.
 */
public final class TimeoutUtils {

    private TimeoutUtils() {
    }

    public static long toSeconds(long timeout, TimeUnit unit) {
        long seconds = unit.toSeconds(timeout);
        return timeout > 0 && seconds == 0 ? 1 : seconds;
    }

    public static long toMillis(long timeout, TimeUnit unit) {
        long millis = unit.toMillis(timeout);
        return timeout > 0 && millis == 0 ? 1 : millis;
    }
}
