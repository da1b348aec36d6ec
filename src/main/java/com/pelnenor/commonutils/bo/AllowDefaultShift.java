package com.pelnenor.commonutils.bo;

/**
 * Values of the DEFAULT_WITH_OTHER_SHIFTS device setting, stored by name().
 */
public enum AllowDefaultShift {
    ALLOW_WHEN_SHIFT
}
