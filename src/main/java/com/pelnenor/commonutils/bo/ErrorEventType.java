package com.pelnenor.commonutils.bo;

/**
 * Reason the server gives for an event it could not identify (V5Fragment shows one message each).
 */
public enum ErrorEventType {
    FAILED_TO_EXTRACT, BAD_LIGHTING, BAD_POSE, OCCLUSION, BAD_CONTRAST, TOO_NOISY, BAD_SHARPNESS,
    BAD_EXPOSURE, BAD_DYNAMIC_RANGE, BAD_OBJECT, SPOOF_DETECTED, MASK_DETECTED, BIOMETRIC_MATCHER_ERROR
}
