package com.pelnenor.captureutils.api;

/**
 * Told whether the camera preview started, and asked whether it may show.
 */
public interface CameraPreviewCallBack {
	void onPreviewFailed();
	void onPreviewSuccess();
	boolean previewAuthorize();
}
