package com.pelnenor.commonutils.bo;

/**
 * Whether an event was registered with the server at once or kept on the device and synced later.
 */
public enum EventOrigin {
    ONLINE, OFFLINE
}
