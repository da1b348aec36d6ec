/*
 * Declares an empty abstract class that has no members of its own.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

public abstract class FragmentBaseZ {}
