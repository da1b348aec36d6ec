package com.pelnenor.commonutils.util;

import android.os.SystemClock;

/**
 * Debug aid: delay(true) holds the calling background thread for a while, to try slow-server
 * timing by hand. The app always passes false.
 */
public class DebugUtil {

    private static final long DELAY_MILLIS = 5000;

    public static void delay(boolean enabled) {
        if (enabled) {
            SystemClock.sleep(DELAY_MILLIS);
        }
    }
}
