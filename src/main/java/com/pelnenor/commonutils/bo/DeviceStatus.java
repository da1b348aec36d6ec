package com.pelnenor.commonutils.bo;

/**
 * Status of a device record. A new device is created ENABLED.
 */
public enum DeviceStatus {
    ENABLED
}
