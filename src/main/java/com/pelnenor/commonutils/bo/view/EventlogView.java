/*
 * Flattens an Eventlog and an optional Task into a JSON shape. The two-argument constructor copies
 * each event field one to one and wraps the task in a report TaskView, while the no-argument
 * constructor leaves every reference null and both flags false. The class declares getters but no
 * setters, so its own code assigns fields only in that constructor.
 */
package com.pelnenor.commonutils.bo.view;

import com.pelnenor.commonutils.bo.EventOrigin;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.Eventlog;
import com.pelnenor.commonutils.bo.Task;
import com.pelnenor.commonutils.bo.view.report.TaskView;
import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class EventlogView {

	private Long eventId;
	private EventOrigin eventOrigin;
	/**
	 * The same custom serializer and deserializer pair is used on all five Date fields, so their
	 * JSON date format is set by those two classes, not here.
	 */
	@JsonDeserialize(using = CustomDateDeserializer.class)
	@JsonSerialize(using = CustomDateSerializer.class)
	private Date eventTimeLocal;
	@JsonDeserialize(using = CustomDateDeserializer.class)
	@JsonSerialize(using = CustomDateSerializer.class)
	private Date eventTime;
	private Long eventTimeZone;
	@JsonDeserialize(using = CustomDateDeserializer.class)
	@JsonSerialize(using = CustomDateSerializer.class)
	private Date serverTime;
	private EventType eventType;
	@JsonDeserialize(using = CustomDateDeserializer.class)
	@JsonSerialize(using = CustomDateSerializer.class)
	private Date shiftStart;
	private Long shiftSpanSeconds;
	private Long workHours;
	/**
	 * The getter is isOtEnabled(), so Jackson's default naming exposes this as otEnabled;
	 * isLimitOT is exposed as limitOT the same way.
	 */
	private boolean isOtEnabled;
	@JsonDeserialize(using = CustomDateDeserializer.class)
	@JsonSerialize(using = CustomDateSerializer.class)
	private Date otStart;
	private Long otSpanSeconds;
	private boolean isLimitOT;
	private Long maxOT;
	private String latitude;
	private String longitude;
	private String address;
	private String description;
	private Integer faceMaskConfidence;
	private String sensorData;
	/**
	 * Null when the event was built without a task.
	 */
	private TaskView taskView;

	/**
	 * Reads every field from event, so a null event throws NullPointerException, while a null task
	 * is allowed.
	 */
	public EventlogView(Eventlog event, Task task) {
		this.eventId = event.getEventId();
		this.eventOrigin = event.getEventOrigin();
		this.eventTimeLocal = event.getEventTimeLocal();
		this.eventTime = event.getEventTime();
		this.eventTimeZone = event.getEventTimeZone();
		this.serverTime = event.getServerTime();
		this.eventType = event.getEventType();
		this.shiftStart = event.getShiftStart();
		this.shiftSpanSeconds = event.getShiftSpanSeconds();
		this.workHours = event.getWorkHours();
		this.isOtEnabled = event.isOtEnabled();
		this.otStart = event.getOtStart();
		this.otSpanSeconds = event.getOtSpanSeconds();
		this.isLimitOT = event.isLimitOT();
		this.maxOT = event.getMaxOT();
		this.latitude = event.getLatitude();
		this.longitude = event.getLongitude();
		this.address = event.getAddress();
		this.description = event.getDescription();
		this.faceMaskConfidence = event.getFaceMaskConfidence();
		this.sensorData = event.getSensorData();
		// The null check is needed because the TaskView constructor reads its argument directly
		// and would throw on null.
		this.taskView = task != null ? new TaskView(task) : null;
	}

	/**
	 * Leaves all reference fields null and both boolean flags false.
	 */
	public EventlogView() {
	}

	public String getAddress() {
		return address;
	}

	public String getDescription() {
		return description;
	}

	public Long getEventId() {
		return eventId;
	}

	public EventOrigin getEventOrigin() {
		return eventOrigin;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public Date getEventTimeLocal() {
		return eventTimeLocal;
	}

	public Long getEventTimeZone() {
		return eventTimeZone;
	}

	public EventType getEventType() {
		return eventType;
	}

	public Integer getFaceMaskConfidence() {
		return faceMaskConfidence;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public Long getMaxOT() {
		return maxOT;
	}

	public Long getOtSpanSeconds() {
		return otSpanSeconds;
	}

	public Date getOtStart() {
		return otStart;
	}

	public String getSensorData() {
		return sensorData;
	}

	public Date getServerTime() {
		return serverTime;
	}

	public Long getShiftSpanSeconds() {
		return shiftSpanSeconds;
	}

	public Date getShiftStart()	{
		return shiftStart;
	}

	public TaskView getTaskView() {
		return taskView;
	}

	public Long getWorkHours() {
		return workHours;
	}

	public boolean isLimitOT() {
		return isLimitOT;
	}

	public boolean isOtEnabled() {
		return isOtEnabled;
	}

}
