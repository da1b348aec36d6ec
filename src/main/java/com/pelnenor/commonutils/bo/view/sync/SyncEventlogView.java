/*
 * Describes one event log entry for sync as a mutable bean. It holds the event itself (id, type,
 * time, timezone, coordinates, address and description), identifiers for a person, employee, task
 * and appointment, an optional second paired event, and shift and overtime figures. Every accessor
 * reads or writes its field directly, except isDelete, which turns the nullable delete flag into a
 * plain boolean. The four Date fields go through the custom date serializer and deserializer named
 * in the class comment, and the rest use default mapping.
 */
package com.pelnenor.commonutils.bo.view.sync;

import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Event log record exchanged during sync. Every Date field carries both JsonDeserialize and JsonSerialize, naming
 * CustomDateDeserializer and CustomDateSerializer. A new Date field needs the same two annotations
 * to be read and written like the others.
 */
public class SyncEventlogView {

    private String appointmentSystemId;
    /**
     * Nullable Boolean, unlike the primitive flags below. It stays null only until setDelete is
     * first called, and isDelete reads null as false.
     */
    private Boolean delete;
    private String employeeCode;
    private String eventAddress;
    private String eventDescription;
    private Long eventId;
    /**
     * Coordinates are kept as text, not numbers. Nothing here parses or range-checks them, so
     * callers must convert them themselves.
     */
    private String eventLatitude;
    private String eventLongitude;

    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date eventTime;

    /**
     * This field, maxOT, workHours and the span and paired Long fields are wrappers that are null
     * when unset. Unboxing them without a null check throws NullPointerException.
     */
    private Long eventTimezone;
    private EventType eventType;
    /**
     * Primitive flags default to false when never set, so a missing value cannot be told apart
     * from an explicit false. The same holds for isOtEnabled.
     */
    private boolean isLimitOT;

    private boolean isOtEnabled;
    private Long maxOT;
    private Long otSpanSeconds;

    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date otStart;
    /**
     * The paired fields mirror eventId, eventTime, eventTimezone and eventType for a second event.
     * Nothing here checks that they are filled in together or that they agree with the main event.
     */
    private Long pairedEventId;

    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date pairedEventTime;

    private Long pairedEventTimezone;
    private EventType pairedEventType;
    private String personSystemId;
    private Long shiftSpanSeconds;

    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date shiftStart;
    private String taskName;
    private String taskSystemId;
    private Long workHours;

    public String getAppointmentSystemId() {
        return appointmentSystemId;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public String getEventAddress() {
        return eventAddress;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public Long getEventId() {
        return eventId;
    }

    public String getEventLatitude() {
        return eventLatitude;
    }

    public String getEventLongitude() {
        return eventLongitude;
    }

    /**
     * Returns the stored Date itself, not a copy, so changing the returned object changes this
     * view. Every Date getter and setter here likewise hands over or keeps the caller's reference.
     */
    public Date getEventTime() {
        return eventTime;
    }

    public Long getEventTimezone() {
        return eventTimezone;
    }

    public EventType getEventType() {
        return eventType;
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

    public Long getPairedEventId() {
        return pairedEventId;
    }

    public Date getPairedEventTime() {
        return pairedEventTime;
    }

    public Long getPairedEventTimezone() {
        return pairedEventTimezone;
    }

    public EventType getPairedEventType() {
        return pairedEventType;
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

    /**
     * Treats null as false, so a fresh instance reports false without throwing. For example,
     * delete == null gives false, and Boolean.TRUE gives true.
     */
    public boolean isDelete() {
        return Boolean.TRUE.equals(delete);
    }

    /**
     * The accessor drops the "is" of the field name. Under JavaBeans naming, this getter and
     * setLimitOT form a property called limitOT, and isOtEnabled/setOtEnabled form otEnabled.
     */
    public boolean isLimitOT() {
        return isLimitOT;
    }

    public boolean isOtEnabled() {
        return isOtEnabled;
    }

    public void setAppointmentSystemId(String appointmentSystemId) {
        this.appointmentSystemId = appointmentSystemId;
    }

    /**
     * Takes a primitive and autoboxes it into the Boolean field, so a value stored through here is
     * never null.
     */
    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public void setEventAddress(String eventAddress) {
        this.eventAddress = eventAddress;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public void setEventLatitude(String eventLatitude) {
        this.eventLatitude = eventLatitude;
    }

    public void setEventLongitude(String eventLongitude) {
        this.eventLongitude = eventLongitude;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public void setEventTimezone(Long eventTimezone) {
        this.eventTimezone = eventTimezone;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public void setLimitOT(boolean limitOT) {
        isLimitOT = limitOT;
    }

    public void setMaxOT(Long maxOT) {
        this.maxOT = maxOT;
    }

    public void setOtEnabled(boolean otEnabled) {
        isOtEnabled = otEnabled;
    }

    public void setOtSpanSeconds(Long otSpanSeconds) {
        this.otSpanSeconds = otSpanSeconds;
    }

    public void setOtStart(Date otStart) {
        this.otStart = otStart;
    }

    public void setPairedEventId(Long pairedEventId) {
        this.pairedEventId = pairedEventId;
    }

    public void setPairedEventTime(Date pairedEventTime) {
        this.pairedEventTime = pairedEventTime;
    }

    public void setPairedEventTimezone(Long pairedEventTimezone) {
        this.pairedEventTimezone = pairedEventTimezone;
    }

    public void setPairedEventType(EventType pairedEventType) {
        this.pairedEventType = pairedEventType;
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
