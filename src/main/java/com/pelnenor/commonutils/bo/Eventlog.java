/*
 * Holds one recorded event for a person. It carries the event time in plain and local form, the
 * offset between them, location, device and task, plus a snapshot of shift and overtime settings.
 * One of the two updateShiftFields overloads fills that snapshot, either from a Task and a shift
 * start or from a ShiftEventView. Both apply the same rule: when OT or the OT limit is off, the
 * dependent fields get null or the sentinel -1 instead of copied values. Date fields go through
 * the custom Jackson date serializer and deserializer, and getTimeZone renders the stored offset
 * for display.
 */
package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.bo.view.sync.ShiftEventView;
import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;
import com.pelnenor.commonutils.util.DateUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class Eventlog extends BaseTimestampEntity {

	private String address;
	private String description;
	
	private Device device;
	
	private Long eventId;
	
	private EventOrigin eventOrigin;
	
	@JsonDeserialize(using = CustomDateDeserializer.class)
	@JsonSerialize(using = CustomDateSerializer.class)
	private Date eventTime;
	
	@JsonDeserialize(using = CustomDateDeserializer.class)
	@JsonSerialize(using = CustomDateSerializer.class)
	private Date eventTimeLocal;
	
	/**
	 * Offset of local time from eventTime, in seconds. getTimeZone formats it, and
	 * EventlogPairView adds it to the event time to derive eventTimeLocal.
	 */
	private Long eventTimeZone; 
	
	private EventType eventType;
	
	/**
	 * Starts null; nothing in this class sets it to VALID by default.
	 */
	private EventlogStatus eventlogStatus;
	
	private String latitude;
	
	private String longitude;
	
	/**
	 * Set to -1 by updateShiftFields when isLimitOT is false, otherwise copied from the Task or
	 * view.
	 */
	private Long maxOT;
	
	private Long nextEventId;
	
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
	
	/**
	 * Decides in updateShiftFields whether otStart and otSpanSeconds are filled or reset to null
	 * and -1; false until set.
	 */
	private boolean isOtEnabled = false;
	
	private boolean isLimitOT = false;
	
	private Integer faceMaskConfidence;
	
	/**
	 * The person is kept both as an object and as personId. The setters assign each on its own, so
	 * nothing here keeps the two in step; the same holds for task and taskId.
	 */
	private Person person;
	
	private Long personId;
	
	private String sensorData; 
	
	@JsonDeserialize(using = CustomDateDeserializer.class)
	@JsonSerialize(using = CustomDateSerializer.class)
	private Date serverTime;
	
	/**
	 * time span of shift in seconds
	 */
	private Long shiftSpanSeconds;
	
	@JsonDeserialize(using = CustomDateDeserializer.class)
	@JsonSerialize(using = CustomDateSerializer.class)
	private Date shiftStart;
	
	/**
	 * New events start PENDING until a caller sets another status.
	 */
	private SyncEntity.SyncStatus syncStatus = SyncEntity.SyncStatus.PENDING;
	
	private Task task;
	
	private Long taskId;
	
	private byte[] thumbnail;
	
	private Long totalBreaktime;
	
	private Long workHours;
	
	/**
	 * setShiftStart must run first, because the OT branch reads getShiftStart() back; moved later,
	 * the OT start would be built from the previous shift start. The OT flag comes from
	 * task.isRestrictOT(). When that flag is true, task.getOtStart() must be non-null, or
	 * intValue() throws NullPointerException.
	 */
	public void updateShiftFields(Task task, Date shiftStart) {
		setShiftStart(shiftStart);
		// The task's span time is cast to long and stored as seconds.
		setShiftSpanSeconds((long) task.getSpanTime());
		setWorkHours(task.getWorkHours());
		setOtEnabled(task.isRestrictOT());
		
		if (isOtEnabled) {
			// Built by DateUtil.combineDateAndTime from the shift start just set and the task's OT
			// start value narrowed to int.
			setOtStart(DateUtil.combineDateAndTime(getShiftStart(), task.getOtStart().intValue()));
			setOtSpanSeconds((long) task.getOTSpanTime());
		} else {
			setOtStart(null);
			// -1 stands for no OT span, rather than null. For example, a task with OT off leaves
			// otStart null and otSpanSeconds -1.
			setOtSpanSeconds((long) -1);
		}
		
		setLimitOT(task.isLimitOT());
		
		// With the limit off, maxOT becomes -1 whatever the task's getMaxOT() holds.
		if (isLimitOT) {
			setMaxOT(task.getMaxOT());
		} else 
			setMaxOT((long) -1);
	}
	
	/**
	 * Takes ready-made values from a ShiftEventView instead of computing them. OT start, OT span
	 * and maxOT are still replaced by null or -1 when the view's flags are off, whatever the view
	 * carries in those fields.
	 */
	public void updateShiftFields(ShiftEventView sv) {
		setShiftStart(sv.getShiftStart());
		setShiftSpanSeconds(sv.getShiftSpanSeconds());
		setWorkHours(sv.getWorkHours());
		setOtEnabled(sv.isOtEnabled());
		
		if (isOtEnabled) {
			setOtStart(sv.getOtStart());
			setOtSpanSeconds(sv.getOtSpanSeconds());
		} else {
			setOtStart(null);
			setOtSpanSeconds((long) -1);
		}
		
		setLimitOT(sv.isLimitOT());
		
		if (isLimitOT) {
			setMaxOT(sv.getMaxOT());
		} else 
			setMaxOT((long) -1);
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Device getDevice() {
		return device;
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

	public EventlogStatus getEventlogStatus() {
		return eventlogStatus;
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
	
	public Long getNextEventId() {
		return nextEventId;
	}
	
	public Long getOtSpanSeconds() {
		return otSpanSeconds;
	}
	
	public Date getOtStart() {
		return otStart;
	}
	
	public Person getPerson() {
		return person;
	}
	
	public Long getPersonId() {
		return personId;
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
	
	public Date getShiftStart() {
		return shiftStart;
	}

	public SyncEntity.SyncStatus getSyncStatus() {
		return syncStatus;
	}

	public Task getTask() {
		return task;
	}
	
	public Long getTaskId() {
		return taskId;
	}
	
	public byte[] getThumbnail() {
		return thumbnail;
	}
	
	// formats the offset in seconds as [+|-]hours:minutes
	public String getTimeZone() {
		// eventTimeZone must be non-null, since unboxing null throws NullPointerException.
		// Example: 19800 gives hours 5 and minutes 330 - 300 = 30, so "+5:30"; -12600 gives
		// "-3:30"; 0 gives "0:0" with no sign.
		long hours = TimeUnit.SECONDS.toHours(Math.abs(eventTimeZone));
		long minutes = TimeUnit.SECONDS.toMinutes(Math.abs(eventTimeZone)) - (60 * hours);
		
		// The sign is chosen from the original value, because hours and minutes were computed from
		// its absolute value.
		return (eventTimeZone > 0 ? "+" : (eventTimeZone == 0 ? "" : "-")) + hours + ":" + minutes;
	}
	
	public Long getTotalBreaktime() {
		return totalBreaktime;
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
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setDevice(Device device) {
		this.device = device;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}
	
	public void setEventOrigin(EventOrigin eventOrigin) {
		this.eventOrigin = eventOrigin;
	}
	
	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}
	
	public void setEventTimeLocal(Date eventTimeLocal) {
		this.eventTimeLocal = eventTimeLocal;
	}

	public void setEventTimeZone(Long eventTimeZone) {
		this.eventTimeZone = eventTimeZone;
	}
	
	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}

	public void setEventlogStatus(EventlogStatus eventlogStatus) {
		this.eventlogStatus = eventlogStatus;
	}

	public void setFaceMaskConfidence(Integer faceMaskConfidence) {
		this.faceMaskConfidence = faceMaskConfidence;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLimitOT(boolean isLimitOT) {
		this.isLimitOT = isLimitOT;
	}
	
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setMaxOT(Long maxOT) {
		this.maxOT = maxOT;
	}
	
	public void setNextEventId(Long nextEventId) {
		this.nextEventId = nextEventId;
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
	
	public void setPerson(Person person) {
		this.person = person;
	}
	
	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public void setSensorData(String sensorData) {
		this.sensorData = sensorData;
	}
	
	public void setServerTime(Date serverTime) {
		this.serverTime = serverTime;
	}

	public void setShiftSpanSeconds(Long shiftSpanSeconds) {
		this.shiftSpanSeconds = shiftSpanSeconds;
	}
	
	public void setShiftStart(Date shiftStart) {
		this.shiftStart = shiftStart;
	}

	public void setSyncStatus(SyncEntity.SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}

	public void setTask(Task task) {
		this.task = task;
	}
	
	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setTotalBreaktime(Long totalBreaktime) {
		this.totalBreaktime = totalBreaktime;
	}
	
	public void setWorkHours(Long workHours) {
		this.workHours = workHours;
	}

	/**
	 * Status of an event; the eventlogStatus field holds none of these until a caller sets one.
	 */
	public enum EventlogStatus {
		VALID, MISSING_CHECKOUT, MISSING_CHECKIN
	}
}
