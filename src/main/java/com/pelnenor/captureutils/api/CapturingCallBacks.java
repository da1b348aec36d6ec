package com.pelnenor.captureutils.api;

/**
 * Asked whether a read value may be recorded now.
 */
public interface CapturingCallBacks {
	boolean isReadyToRecord();
}
