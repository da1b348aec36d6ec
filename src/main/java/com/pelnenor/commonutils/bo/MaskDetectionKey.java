package com.pelnenor.commonutils.bo;

/**
 * Values of the ENABLE_MASK_DETECTION device setting, stored by name().
 */
public enum MaskDetectionKey {
    DO_NOT_DETECT
}
