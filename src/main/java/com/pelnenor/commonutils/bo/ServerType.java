package com.pelnenor.commonutils.bo;

/**
 * Kind of server the device is connected to, stored by name() in the preferences.
 */
public enum ServerType {
    CloudServer, StandardServer, None
}
