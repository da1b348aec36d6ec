/*
 * Declares an abstract class with no fields or methods of its own.
 */
package com.pelnenor.splashutils.fragment;

public abstract class BaseFragment {
}
