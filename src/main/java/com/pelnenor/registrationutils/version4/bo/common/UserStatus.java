/*
 * User states of the standard server; names are the XML text.
 */
package com.pelnenor.registrationutils.version4.bo.common;

public enum UserStatus {
    Active,
    Blocked
}
