package com.pelnenor.splashutils.util;

/**
 * The mode a SplashFragment is started in. STARTUP_CHECK runs every step from the start,
 * COMPACT_DB also compacts the database once, UNREGISTER unregisters the device instead of
 * checking, and the kiosk states only change the status text.
 */
public enum StartUpState {
    STARTUP_CHECK,
    COMPACT_DB,
    UNREGISTER,
    START_KIOSK,
    EXIT_KIOSK
}
