/*
 * Holds one attendance event: its timing, position, address, location source and event type. It is
 * a plain mutable data object that Jackson turns into JSON and back. The full constructor fills
 * every field at once. The no-argument constructor plus the setters let a deserializer build the
 * object field by field.
 */
package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class AttendanceEventData {

    /**
     * These annotations route only this field through the custom date serializer and deserializer.
     * Without them Jackson would use its default Date format, and the other side might not read
     * it.
     */
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private Date eventTime;
    /**
     * Uses the same custom date handling as eventTime, so both timestamps share one wire format.
     */
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private Date clientEventTime;
    /**
     * Stored as a bare int. Nothing in this class fixes its unit or range.
     */
    private int eventTimeZone;
    private double lat;
    private double lon;
    private String address;
    private String bypassComment;
    private LocationSource locationSource;
    private EventType eventType;

    /**
     * The parameter order differs from the field order: locationSource comes before bypassComment.
     * Positional callers must follow the signature, not the field list.
     */
    public AttendanceEventData(Date eventTime, Date clientEventTime, int eventTimeZone,
                               double lat, double lon, String address, LocationSource locationSource,
                               String bypassComment, EventType eventType) {
        this.eventTime = eventTime;
        this.clientEventTime = clientEventTime;
        this.eventTimeZone = eventTimeZone;
        this.lat = lat;
        this.lon = lon;
        this.address = address;
        this.bypassComment = bypassComment;
        this.locationSource = locationSource;
        this.eventType = eventType;
    }

    /**
     * Leaves every field at its Java default: the references are null, eventTimeZone is 0, and lat
     * and lon are 0.0.
     */
    public AttendanceEventData() {

    }

    public String getAddress() {
        return address;
    }

    public String getBypassComment() {
        return bypassComment;
    }

    public Date getClientEventTime() {
        return clientEventTime;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public int getEventTimeZone() {
        return eventTimeZone;
    }

    public EventType getEventType() {
        return eventType;
    }

    public double getLat() {
        return lat;
    }

    public LocationSource getLocationSource() {
        return locationSource;
    }

    public double getLon() {
        return lon;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBypassComment(String bypassComment) {
        this.bypassComment = bypassComment;
    }

    public void setClientEventTime(Date clientEventTime) {
        this.clientEventTime = clientEventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public void setEventTimeZone(int eventTimeZone) {
        this.eventTimeZone = eventTimeZone;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLocationSource(LocationSource locationSource) {
        this.locationSource = locationSource;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
