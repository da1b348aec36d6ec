/*
 * Kinds of roster; WEEKLY is the only one defined.
 */
package com.pelnenor.commonutils.bo;

public enum RosterType {
    WEEKLY
}
