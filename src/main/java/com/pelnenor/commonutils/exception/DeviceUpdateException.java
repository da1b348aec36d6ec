package com.pelnenor.commonutils.exception;

/**
 * A device update from the server could not be applied.
 */
public class DeviceUpdateException extends RuntimeException {

    public DeviceUpdateException(String message) {
        super(message);
    }
}
