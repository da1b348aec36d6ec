/*
 * Receives a completed face capture bitmap and notifications that the view was touched.
 */
package com.pelnenor.captureutils.api;

import android.graphics.Bitmap;

public interface MainViewCallbacks {
	void onFaceCaptureCompleted(Bitmap bitmap);
	void onViewTouched();
}
