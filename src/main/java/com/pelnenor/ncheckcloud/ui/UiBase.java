/*
 * Declares an empty abstract type with no members.
 */
package com.pelnenor.ncheckcloud.ui;

public abstract class UiBase {

}
