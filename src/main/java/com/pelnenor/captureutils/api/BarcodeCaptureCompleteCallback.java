package com.pelnenor.captureutils.api;

/**
 * Receives the value of a scanned barcode.
 */
public interface BarcodeCaptureCompleteCallback {
	void onBarcodeCapture(String code);
}
