/*
 * Maps each external scanner kind to an action name; CUSTOM has an empty name and NONE has null.
 */
package com.pelnenor.commonutils.bo;

public enum ExternalScannerType {
	HF("HF7000FingerprintScanner"),
	BIOMINI("BiominiScanner"),
	BITEL("BitelScanner"),
	TELPO("TelpoScanner"),
	ARATEC("AratecScanner"),
	DUMMY("DummyScanner"),
	CUSTOM(""),
	NONE(null); 
	
	public final String actionName;
	
	private ExternalScannerType(String actionName) {
		this.actionName = actionName;
	}
}
