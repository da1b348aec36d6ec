package com.pelnenor.captureutils.api;

import com.pelnenor.captureutils.util.NCheckFrame;

/**
 * Receives camera frames and captured images: raw bytes from the legacy camera, NCheckFrames from CameraX.
 */
public interface CameraCaptureCallbacks {
	void onFrameCapture(byte[] data, int width, int height, int rotation);
	void onFrameCaptured(NCheckFrame frame);
	void onImageCapture(byte[] data, int width, int height, int rotation);
	void onImageCaptured(NCheckFrame frame);
}
