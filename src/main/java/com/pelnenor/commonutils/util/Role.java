package com.pelnenor.commonutils.util;

/**
 * Role a token was granted for. The device's client-credentials token has CLIENT.
 */
public enum Role {
    CLIENT
}
