package com.pelnenor.commonutils.bo;

/**
 * Values of the GPS_REQUIREMENT device setting, stored by name().
 */
public enum GPSRequirementKey {
    ALWAYS_GPS, GPS_PREFERED, ALWAYS_PREDEFINED
}
