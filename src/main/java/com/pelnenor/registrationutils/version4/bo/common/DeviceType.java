/*
 * The one device type exchanged with the standard server, Client.
 */
package com.pelnenor.registrationutils.version4.bo.common;

public enum DeviceType {
    Client
}
