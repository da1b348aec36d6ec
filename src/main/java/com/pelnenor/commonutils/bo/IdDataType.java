/*
 * Top-level kinds of id data: ID, BIOMETRIC and SECRET.
 */
package com.pelnenor.commonutils.bo;

public enum IdDataType {
    ID, BIOMETRIC, SECRET
}
