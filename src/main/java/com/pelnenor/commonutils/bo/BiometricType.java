package com.pelnenor.commonutils.bo;

/**
 * Biometric kind of an id data entry. The names are lower case, as they are sent.
 */
public enum BiometricType {
    face, finger, iris, secret
}
