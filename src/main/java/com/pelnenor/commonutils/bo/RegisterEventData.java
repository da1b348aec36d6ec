/*
 * Gathers the data of one registration event: identifier data, position and address, a time string
 * with timezone, the employee code, event and error types, matching details, sensor data, origin
 * and face-mask confidence. It only stores values through getters and setters and does no parsing
 * or validation. Formats such as that of time are whatever the producer supplies.
 */
package com.pelnenor.commonutils.bo;

import java.util.List;

public class RegisterEventData {
    private List<EventIdData> registerEventIdData;
    /**
     * Primitive coordinates default to 0.0 when never set, so an unset position cannot be told
     * apart from a real 0.0 reading.
     */
    private double lat;
    private double lon;
    private String address;
    private String time;
    private String employeeCode;
    /**
     * Also primitive, so it reads 0 until setTimezone is called.
     */
    private int timezone;
    /**
     * Starts as an empty string rather than null, so getBypass returns non-null unless
     * setBypass(null) is called.
     */
    private String bypass = "";
    private EventType eventType;
    private ErrorEventType errorEventType;
    /**
     * The setter stores and the getter returns this same array, so changes a caller makes to it
     * are seen by this object.
     */
    private MatchingDetail[] matchingDetails;
    private String sensorData;
    private EventOrigin eventOrigin;
    /**
     * Boxed, so null marks that no confidence was supplied.
     */
    private Integer faceMaskConfidence;

    public RegisterEventData() {
    }

    public String getAddress() {
        return address;
    }

    public String getBypass() {
        return bypass;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public ErrorEventType getErrorEventType() {
        return errorEventType;
    }

    public EventOrigin getEventOrigin() {
        return eventOrigin;
    }

    public EventType getEventType() {
        return eventType;
    }

    public Integer getFaceMaskConfidence() {
        return faceMaskConfidence;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public MatchingDetail[] getMatchingDetails() {
        return matchingDetails;
    }

    public List<EventIdData> getRegisterEventIdData() {
        return registerEventIdData;
    }

    public String getSensorData() {
        return sensorData;
    }

    public String getTime() {
        return time;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBypass(String bypass) {
        this.bypass = bypass;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public void setErrorEventType(ErrorEventType errorEventType) {
        this.errorEventType = errorEventType;
    }

    public void setEventOrigin(EventOrigin eventOrigin) {
        this.eventOrigin = eventOrigin;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public void setFaceMaskConfidence(Integer faceMaskConfidence) {
        this.faceMaskConfidence = faceMaskConfidence;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setMatchingDetails(MatchingDetail[] matchingDetails) {
        this.matchingDetails = matchingDetails;
    }

    public void setRegisterEventIdData(List<EventIdData> registerEventIdData) {
        this.registerEventIdData = registerEventIdData;
    }

    public void setSensorData(String sensorData) {
        this.sensorData = sensorData;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }
}
