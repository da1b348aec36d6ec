/*
 * Listener for peripheral activity and per-subtype ready, blocked and stopped changes;
 * isReadyToCapture lets the implementer report whether capture may proceed.
 */
package com.pelnenor.captureutils.api;

import com.pelnenor.commonutils.bo.IdDataSubType;

public interface PeripheralStateCallbacks {
	void activityDetected();
	void peripheralReady(IdDataSubType subType, boolean isReady);    
	void peripheralBlock(IdDataSubType subType, boolean isBlocked);  
	void peripheralStopped(IdDataSubType subType);
	boolean isReadyToCapture();
}
