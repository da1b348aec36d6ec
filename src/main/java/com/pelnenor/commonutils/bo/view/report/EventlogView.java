/*
 * Combines a person's fields, inherited from PersonView, with the fields of one event into a
 * single report object. Apart from eventlogStatus, which has a setter, the class declares no way
 * to assign its fields.
 */
package com.pelnenor.commonutils.bo.view.report;

import com.pelnenor.commonutils.bo.EventOrigin;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.Eventlog;
import com.pelnenor.commonutils.bo.view.PersonView;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

public class EventlogView extends PersonView {

	private Long eventId;
	private EventOrigin eventOrigin;
	/**
	 * Jackson writes eventTime and eventDate with the pattern year-month-day hour:minute:second;
	 * eventModifiedAt and eventCreatedAt have no annotation and use the mapper's default.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	private Date eventTime;
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	private Date eventDate;
	private EventType eventType;
	private Long previousEvent;
	private Long nextEvent;
	private Long timeZone;
	/**
	 * Latitude and longitude are Double here, while the other EventlogView holds them as String.
	 */
	private Double latitude;
	private Double longitude;
	private String description;
	private String address;
	private Date eventModifiedAt;
	private Date eventCreatedAt;
	/**
	 * Uses the status enum nested in Eventlog.
	 */
	private Eventlog.EventlogStatus eventlogStatus;

	public EventlogView() {
	}

	public String getAddress() {
		return address;
	}

	public String getDescription() {
		return description;
	}

	public Date getEventCreatedAt() {
		return eventCreatedAt;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public Long getEventId() {
		return eventId;
	}

	public Date getEventModifiedAt() {
		return eventModifiedAt;
	}

	public EventOrigin getEventOrigin() {
		return eventOrigin;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public EventType getEventType() {
		return eventType;
	}
	
	public Eventlog.EventlogStatus getEventlogStatus() {
		return eventlogStatus;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Long getNextEvent() {
		return nextEvent;
	}

	public Long getPreviousEvent() {
		return previousEvent;
	}

	public Long getTimeZone() {
		return timeZone;
	}

	/**
	 * This is the only setter the class declares.
	 */
	public void setEventlogStatus(Eventlog.EventlogStatus eventlogStatus) {
		this.eventlogStatus = eventlogStatus;
	}

}
