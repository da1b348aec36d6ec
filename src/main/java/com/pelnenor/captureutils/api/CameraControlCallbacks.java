package com.pelnenor.captureutils.api;

import android.util.Size;

import com.pelnenor.captureutils.util.AttributeView;
import com.pelnenor.captureutils.util.GraphicOverlayView;

/**
 * Told when the camera fragment's views exist, before the preview starts and around its stop.
 */
public interface CameraControlCallbacks {
	void onFragmentCreated();
	void beforeFramesStop();
	void onPreviewStopped();
	void beforePreviewStart(int cameraFacing, int width, int height, GraphicOverlayView graphicOverlayView, Size textureViewSize,
							int cameraOrientation, int sensorRotation);
	void beforePreviewStart(int cameraFacing, int previewWidth, int previewHeight, int[] fpsRange, int savedOrientation,
							AttributeView attributeView, float scalingFactor, int displayOrientation);
}
