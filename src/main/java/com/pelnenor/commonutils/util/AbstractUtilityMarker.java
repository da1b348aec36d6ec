/*
 * Declares an empty abstract class with no fields, methods or behaviour of its own.
 */
package com.pelnenor.commonutils.util;

public abstract class AbstractUtilityMarker {
}
