package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * The Class UnIdentifiedEventLog.
 */
public class UnIdentifiedEventLog extends BaseTimestampEntity {

  /**
   * Plain holder for an unidentified event. Setters store values as given, with no checks, and
   * keep Date objects by reference.
   */
  private String address;

  /**
   * Deletion is only a flag on the record. setDeleted just changes the flag.
   */
  private boolean isDeleted;
  private ErrorEventType errorEventType;
  private Long eventId;
  /**
   * Coordinates are kept as strings exactly as received. Nothing here parses or range-checks them.
   */
  private String latitude;
  private String longitude;
  /**
   * personId is a boxed Long and may be null. The int timeZone defaults to 0 when never set.
   */
  private Long personId;
  /**
   * Both date fields use the paired custom serializer and deserializer. Change the pair together,
   * or a written value may not read back.
   */
  @JsonSerialize(using = CustomDateSerializer.class)
  @JsonDeserialize(using = CustomDateDeserializer.class)
  private Date serverTime;
  @JsonSerialize(using = CustomDateSerializer.class)
  @JsonDeserialize(using = CustomDateDeserializer.class)
  private Date timeLocal;
  private int timeZone;

  /**
   * Gets the address.
   *
   * @return the address
   */
  public String getAddress() {
    return address;
  }


  /**
   * Gets the error event type.
   *
   * @return the errorEventType
   */
  public ErrorEventType getErrorEventType() {
    return errorEventType;
  }

  /**
   * Gets the event id.
   *
   * @return the eventId
   */
  public Long getEventId() {
    return eventId;
  }

  /**
   * Gets the latitude.
   *
   * @return the latitude
   */
  public String getLatitude() {
    return latitude;
  }

  /**
   * Gets the longitude.
   *
   * @return the longitude
   */
  public String getLongitude() {
    return longitude;
  }

  /**
   * Gets the person id.
   *
   * @return the personId
   */
  public Long getPersonId() {
    return personId;
  }

  /**
   * Gets the server time.
   *
   * @return the serverTime
   */
  public Date getServerTime() {
    return serverTime;
  }

  /**
   * Gets the time local.
   *
   * @return the timeLocal
   */
  public Date getTimeLocal() {
    return timeLocal;
  }

  /**
   * Gets the time zone.
   *
   * @return the timeZone
   */
  public int getTimeZone() {
    return timeZone;
  }

  /**
   * Checks if is deleted.
   *
   * @return true, if is deleted
   */
  public boolean isDeleted() {
    return isDeleted;
  }

  /**
   * Sets the address.
   *
   * @param address the address to set
   */
  public void setAddress(String address) {
    this.address = address;
  }

  /**
   * Sets the deleted.
   *
   * @param isDeleted the isDeleted to set
   */
  public void setDeleted(boolean isDeleted) {
    this.isDeleted = isDeleted;
  }

  /**
   * Sets the error event type.
   *
   * @param errorEventType the errorEventType to set
   */
  public void setErrorEventType(ErrorEventType errorEventType) {
    this.errorEventType = errorEventType;
  }

  /**
   * Sets the event id.
   *
   * @param eventId the eventId to set
   */
  public void setEventId(Long eventId) {
    this.eventId = eventId;
  }

  /**
   * Sets the latitude.
   *
   * @param latitude the latitude to set
   */
  public void setLatitude(String latitude) {
    this.latitude = latitude;
  }

  /**
   * Sets the longitude.
   *
   * @param longitude the longitude to set
   */
  public void setLongitude(String longitude) {
    this.longitude = longitude;
  }

  /**
   * Sets the person id.
   *
   * @param personId the personId to set
   */
  public void setPersonId(Long personId) {
    this.personId = personId;
  }

  /**
   * Sets the server time.
   *
   * @param serverTime the serverTime to set
   */
  public void setServerTime(Date serverTime) {
    this.serverTime = serverTime;
  }

  /**
   * Sets the time local.
   *
   * @param timeLocal the timeLocal to set
   */
  public void setTimeLocal(Date timeLocal) {
    this.timeLocal = timeLocal;
  }

  /**
   * Sets the time zone.
   *
   * @param timeZone the timeZone to set
   */
  public void setTimeZone(int timeZone) {
    this.timeZone = timeZone;
  }

}
