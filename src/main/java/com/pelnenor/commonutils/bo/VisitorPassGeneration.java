package com.pelnenor.commonutils.bo;

/**
 * Values of the VISITOR_PASS_GENERATE device setting, stored by name().
 */
public enum VisitorPassGeneration {
    DISABLED
}
