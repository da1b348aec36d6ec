package com.pelnenor.captureutils.api;

import android.graphics.Bitmap;

/**
 * Receives the face picture taken on demand.
 */
public interface ManualCaptureCompleteCallBack {
	void FaceCaptureComplete(Bitmap bitmap);
}
