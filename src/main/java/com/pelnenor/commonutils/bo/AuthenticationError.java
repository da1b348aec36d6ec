/*
 * Lists the possible outcomes of an authentication step: OK for success, then one constant for
 * each kind of failure.
 */
package com.pelnenor.commonutils.bo;

public enum AuthenticationError {
    OK,
    NO_MATCHING,
    DUPLICATE_FOUND,
    ACTIVATION_ERROR,
    INITIALIZING_ERROR,
    EXTRACTION_ERROR,
    SPOOF_DETECTED,
    VERIFICATION_ERROR,
    IDENTIFICATION_ERROR,
    ENROLLMENT_ERROR,
    DELETE_ERROR,
    NOT_ALLOWED,
    USER_NOT_FOUND;
}
