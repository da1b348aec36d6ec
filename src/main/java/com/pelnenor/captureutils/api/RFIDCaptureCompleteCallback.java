package com.pelnenor.captureutils.api;

/**
 * Receives the value of a read RFID tag.
 */
public interface RFIDCaptureCompleteCallback {
	void onRFIDCapture(String rfid);
}
