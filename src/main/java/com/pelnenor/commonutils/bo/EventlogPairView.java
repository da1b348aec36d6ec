/*
 * Flattens a check-in and a check-out into one record. Each side keeps its own address,
 * description, coordinates, origin, id, time, timezone offset, thumbnail, face mask confidence and
 * sensor data, and both sides share one set of shift and overtime fields. getCheckinLog and
 * getCheckoutLog split the record back into two Eventlog objects for a given Person. Each copies
 * only its own side plus the shared shift fields, sets the event type and a fixed ONLINE origin,
 * and derives local time from that side's offset. Dates use the custom Jackson date serializer and
 * deserializer.
 */
package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;
import com.pelnenor.commonutils.util.DateUtil;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class EventlogPairView {
	
	/**
	 * None of the system id strings, the employee code or the task name are read when building
	 * Eventlogs; the person comes from the method argument instead.
	 */
	private String appointmentSystemId;
	
	private String checkinAddress;

	private String checkinDescription;

	private String checkinLatitude;

	private String checkinLongitude;
	
	/**
	 * Free-text origin; getCheckinLog ignores it and always sets EventOrigin.ONLINE.
	 */
	private String checkinOrigin;
	
	/**
	 * Not copied by getCheckinLog, so the built Eventlog has no eventId.
	 */
	private Long checkinId;

	@JsonDeserialize(using = CustomDateDeserializer.class)
	@JsonSerialize(using = CustomDateSerializer.class)
	private Date checkinTime;

	/**
	 * Offset in seconds that getCheckinLog adds to checkinTime for the local time. It must be
	 * non-null there, because intValue() on null throws NullPointerException.
	 */
	private Long checkinTimezone; 
	
	private byte[] checkinThumbnail;
	
	private String checkoutAddress;

	private String checkoutDescription;

	private String checkoutLatitude;

	private String checkoutLongitude;
	
	/**
	 * Ignored by getCheckoutLog in the same way as checkinOrigin.
	 */
	private String checkoutOrigin;

	private Long checkoutId;
	
	@JsonDeserialize(using = CustomDateDeserializer.class)
	@JsonSerialize(using = CustomDateSerializer.class)
	private Date checkoutTime;

	/**
	 * Used by getCheckoutLog exactly as checkinTimezone is by getCheckinLog, with the same
	 * non-null precondition.
	 */
	private Long checkoutTimezone;
	
	private byte[] checkoutThumbnail;
	
	private String employeeCode;
	
	/**
	 * Not read by either log builder, so the built Eventlogs keep isOtEnabled false and otStart
	 * and otSpanSeconds null, whatever this view holds.
	 */
	private boolean isOtEnabled = false;

	/**
	 * Copied into both built Eventlogs even though they get isLimitOT false.
	 */
	private Long maxOT;
	
	private boolean isLimitOT = false;

	/**
	 * time span of OT in seconds
	 */
	private Long otSpanSeconds;

	/**
	 * should be shiftStart + otStartSeconds
	 */
	@JsonDeserialize(using = CustomDateDeserializer.class)
	@JsonSerialize(using = CustomDateSerializer.class)
	private Date otStart;

	private String personSystemId;

	/**
	 * time span of shift in seconds
	 */
	private Long shiftSpanSeconds;
	
	/**
	 * Copied as is into both built Eventlogs together with shiftSpanSeconds and workHours; no OT
	 * start is derived from it here.
	 */
	@JsonDeserialize(using = CustomDateDeserializer.class)
	@JsonSerialize(using = CustomDateSerializer.class)
	private Date shiftStart;
	
	private String taskName;

	private String taskSystemId;

	private Long workHours;
	
	/**
	 * Face mask confidence and sensor data of both sides are held here but not copied into the
	 * Eventlogs built below.
	 */
	private Integer checkinFaceMaskConfidence;
	
	private String checkinSensorData;
	
	private Integer checkoutFaceMaskConfidence;
	
	private String checkoutSensorData;

	public String getAppointmentSystemId() {
		return appointmentSystemId;
	}
	
	public String getCheckinAddress() {
		return checkinAddress;
	}

	public String getCheckinDescription() {
		return checkinDescription;
	}
	
	public Integer getCheckinFaceMaskConfidence() {
		return checkinFaceMaskConfidence;
	}
	
	public Long getCheckinId() {
		return checkinId;
	}
	
	public String getCheckinLatitude() {
		return checkinLatitude;
	}
	
	/**
	 * Builds a fresh CHECKIN Eventlog from the check-in side. person must be non-null, and only
	 * its personId is used. Device, task, taskId, sensor data and face mask confidence are left
	 * unset on the result.
	 */
	public Eventlog getCheckinLog(Person person) {
		Eventlog eventlog = new Eventlog();
		eventlog.setAddress(getCheckinAddress());
		eventlog.setDescription(getCheckinDescription());
		eventlog.setEventOrigin(EventOrigin.ONLINE);
		eventlog.setEventTime(getCheckinTime());
		// Local time is checkinTime shifted by the offset, which is seconds per the inline note.
		// For example, an offset of 19800 puts local time 5 h 30 min after checkinTime. The Long
		// offset is narrowed with intValue() first.
		eventlog.setEventTimeLocal(DateUtil.addTime(getCheckinTime(), getCheckinTimezone().intValue() /*local time in seconds*/));
		eventlog.setEventTimeZone(getCheckinTimezone());
		eventlog.setEventType(EventType.CHECKIN);
		eventlog.setLatitude(getCheckinLatitude());
		eventlog.setLongitude(getCheckinLongitude());
		// The OT limit is forced off here regardless of this view's isLimitOT, while maxOT is
		// still copied across.
		eventlog.setLimitOT(false);
		eventlog.setMaxOT(getMaxOT());
		eventlog.setPersonId(person.getPersonId());
		// Server time is set to the check-in time itself, not to when the conversion runs.
		eventlog.setServerTime(getCheckinTime());
		eventlog.setShiftSpanSeconds(getShiftSpanSeconds());
		eventlog.setShiftStart(getShiftStart());
		eventlog.setThumbnail(getCheckinThumbnail());
		eventlog.setWorkHours(getWorkHours());
		
		return eventlog;
	}
	
	public String getCheckinLongitude() {
		return checkinLongitude;
	}
	
	public String getCheckinOrigin() {
		return checkinOrigin;
	}
	
	public String getCheckinSensorData() {
		return checkinSensorData;
	}
	
	public byte[] getCheckinThumbnail() {
		return checkinThumbnail;
	}
	
	public Date getCheckinTime() {
		return checkinTime;
	}
	
	public Long getCheckinTimezone() {
		return checkinTimezone;
	}
	
	public String getCheckoutAddress() {
		return checkoutAddress;
	}
	
	public String getCheckoutDescription() {
		return checkoutDescription;
	}
	
	public Integer getCheckoutFaceMaskConfidence() {
		return checkoutFaceMaskConfidence;
	}
	
	public Long getCheckoutId() {
		return checkoutId;
	}
	
	public String getCheckoutLatitude() {
		return checkoutLatitude;
	}
	
	/**
	 * Builds the CHECKOUT Eventlog from the checkout side, following the same steps and
	 * preconditions as getCheckinLog. Both logs read the same shared fields, so they agree on
	 * shiftStart, shift span, workHours and maxOT.
	 */
	public Eventlog getCheckoutLog(Person person) {
		Eventlog eventlog = new Eventlog();
		eventlog.setAddress(getCheckoutAddress());
		eventlog.setDescription(getCheckoutDescription());
		eventlog.setEventOrigin(EventOrigin.ONLINE);
		eventlog.setEventTime(getCheckoutTime());
		// Same local-time derivation as the check-in side, using checkoutTimezone; a null
		// checkoutTimezone throws NullPointerException here.
		eventlog.setEventTimeLocal(DateUtil.addTime(getCheckoutTime(), getCheckoutTimezone().intValue() /*local time in seconds*/));
		eventlog.setEventTimeZone(getCheckoutTimezone());
		eventlog.setEventType(EventType.CHECKOUT);
		eventlog.setLatitude(getCheckoutLatitude());
		eventlog.setLongitude(getCheckoutLongitude());
		// Forced false as in getCheckinLog, so the view's isLimitOT never reaches either built
		// Eventlog.
		eventlog.setLimitOT(false);
		eventlog.setMaxOT(getMaxOT());
		eventlog.setPersonId(person.getPersonId());
		eventlog.setServerTime(getCheckoutTime());
		eventlog.setShiftSpanSeconds(getShiftSpanSeconds());
		eventlog.setShiftStart(getShiftStart());
		eventlog.setThumbnail(getCheckoutThumbnail());
		eventlog.setWorkHours(getWorkHours());
		
		return eventlog;
	}
	
	public String getCheckoutLongitude() {
		return checkoutLongitude;
	}
	
	public String getCheckoutOrigin() {
		return checkoutOrigin;
	}
	
	public String getCheckoutSensorData() {
		return checkoutSensorData;
	}
	
	public byte[] getCheckoutThumbnail() {
		return checkoutThumbnail;
	}
	
	public Date getCheckoutTime() {
		return checkoutTime;
	}
	
	public Long getCheckoutTimezone() {
		return checkoutTimezone;
	}
	
	public String getEmployeeCode() {
		return employeeCode;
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
	
	public String getPersonSystemId() {
		return personSystemId;
	}
	
	public Long getShiftSpanSeconds() {
		return shiftSpanSeconds;
	}
	
	public Date getShiftStart() {
		return shiftStart;
	}
	
	public String getTaskName() {
		return taskName;
	}
	
	public String getTaskSystemId() {
		return taskSystemId;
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
	
	public void setAppointmentSystemId(String appointmentSystemId) {
		this.appointmentSystemId = appointmentSystemId;
	}

	public void setCheckinAddress(String checkinAddress) {
		this.checkinAddress = checkinAddress;
	}
	
	public void setCheckinDescription(String checkinDescription) {
		this.checkinDescription = checkinDescription;
	}
	
	public void setCheckinFaceMaskConfidence(Integer checkinFaceMaskConfidence) {
		this.checkinFaceMaskConfidence = checkinFaceMaskConfidence;
	}
	
	public void setCheckinId(Long checkinId) {
		this.checkinId = checkinId;
	}
	
	public void setCheckinLatitude(String checkinLatitude) {
		this.checkinLatitude = checkinLatitude;
	}
	
	public void setCheckinLongitude(String checkinLongitude) {
		this.checkinLongitude = checkinLongitude;
	}
	
	public void setCheckinOrigin(String checkinOrigin) {
		this.checkinOrigin = checkinOrigin;
	}
	
	public void setCheckinSensorData(String checkinSensorData) {
		this.checkinSensorData = checkinSensorData;
	}
	
	public void setCheckinThumbnail(byte[] checkinThumbnail) {
		this.checkinThumbnail = checkinThumbnail;
	}
	
	public void setCheckinTime(Date checkinTime) {
		this.checkinTime = checkinTime;
	}
	
	public void setCheckinTimezone(Long checkinTimezone) {
		this.checkinTimezone = checkinTimezone;
	}
	
	public void setCheckoutAddress(String checkoutAddress) {
		this.checkoutAddress = checkoutAddress;
	}
	
	public void setCheckoutDescription(String checkoutDescription) {
		this.checkoutDescription = checkoutDescription;
	}
	
	public void setCheckoutFaceMaskConfidence(Integer checkoutFaceMaskConfidence) {
		this.checkoutFaceMaskConfidence = checkoutFaceMaskConfidence;
	}
	
	public void setCheckoutId(Long checkoutId) {
		this.checkoutId = checkoutId;
	}
	
	public void setCheckoutLatitude(String checkoutLatitude) {
		this.checkoutLatitude = checkoutLatitude;
	}
	
	public void setCheckoutLongitude(String checkoutLongitude) {
		this.checkoutLongitude = checkoutLongitude;
	}
	
	public void setCheckoutOrigin(String checkoutOrigin) {
		this.checkoutOrigin = checkoutOrigin;
	}
	
	public void setCheckoutSensorData(String checkoutSensorData) {
		this.checkoutSensorData = checkoutSensorData;
	}
	
	public void setCheckoutThumbnail(byte[] checkoutThumbnail) {
		this.checkoutThumbnail = checkoutThumbnail;
	}
	
	public void setCheckoutTime(Date checkoutTime) {
		this.checkoutTime = checkoutTime;
	}
	
	public void setCheckoutTimezone(Long checkoutTimezone) {
		this.checkoutTimezone = checkoutTimezone;
	}
	
	public void setEmployeeCode(String employeeCode) {
		this.employeeCode = employeeCode;
	}

	public void setLimitOT(boolean isLimitOT) {
		this.isLimitOT = isLimitOT;
	}
	
	public void setMaxOT(Long maxOT) {
		this.maxOT = maxOT;
	}
	
	public void setOtEnabled(boolean isOtEnabled) {
		this.isOtEnabled = isOtEnabled;
	}
	
	public void setOtSpanSeconds(Long otSpanSeconds) {
		this.otSpanSeconds = otSpanSeconds;
	}
	
	public void setOtStart(Date otStart) {
		this.otStart = otStart;
	}
	
	public void setPersonSystemId(String personSystemId) {
		this.personSystemId = personSystemId;
	}
	
	public void setShiftSpanSeconds(Long shiftSpanSeconds) {
		this.shiftSpanSeconds = shiftSpanSeconds;
	}
	
	public void setShiftStart(Date shiftStart) {
		this.shiftStart = shiftStart;
	}
	
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
	
	public void setTaskSystemId(String taskSystemId) {
		this.taskSystemId = taskSystemId;
	}
	
	public void setWorkHours(Long workHours) {
		this.workHours = workHours;
	}
}
