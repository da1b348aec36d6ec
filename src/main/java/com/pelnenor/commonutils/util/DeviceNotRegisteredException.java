package com.pelnenor.commonutils.util;

/**
 * The server refused the device's client credentials (HTTP 400 or 401): the device is not, or no
 * longer, registered.
 */
public class DeviceNotRegisteredException extends RuntimeException {

    public DeviceNotRegisteredException() {
        super("Device is not registered");
    }
}
