package com.pelnenor.commonutils.bo;

/**
 * Values of the EVENTLOG_IMAGE_SIZE device setting, stored by name(). BitmapUtil gives each its
 * size.
 */
public enum EventlogThumbnailSize {
    SMALL, MEDIUM, ORIGINAL
}
