/*
 * Keeps one event type in a static field, shared process-wide through a getter and setter; it is
 * null until set.
 */
package com.pelnenor.ncheckcloud.store;

import com.pelnenor.commonutils.bo.EventType;

public class PersonStatusStore {
	
	private static EventType eventType;
	
	public static EventType getEventType() {
		return eventType;
	}
	
	public static void setEventType(EventType eventType) {
		PersonStatusStore.eventType = eventType;
	}

}
