package com.pelnenor.commonutils.bo;

/**
 * Where an event location came from: a GPS fix or the predefined location set on the device.
 */
public enum LocationSource {
    GPS, PREDEFINED
}
