/*
 * Lets an owner drive one capture peripheral: trigger, start and stop capture, switch power
 * saving, show the manual capture button, and query or set availability, blocking and readiness
 * for each IdDataSubType.
 */
package com.pelnenor.captureutils.api;

import com.pelnenor.commonutils.bo.IdDataSubType;

/**
 * A capture peripheral (camera, RFID reader) as its owner drives it.
 */
public interface PeripheralCaptureInterface {
	void capture();
	boolean isAvaialble(IdDataSubType subType);
	boolean isBlocked(IdDataSubType subType);
	boolean isReadyToCapture(IdDataSubType subType);
	void setPowerSavingMode(boolean isPowerSavingMode);
	void setReadyToCapture(IdDataSubType subType, boolean isReady);
	void showManualCaptureButton(boolean show, boolean isMultiface);
	void startCapture();
	void stopCapture();
	void updatePeripheral();
}
