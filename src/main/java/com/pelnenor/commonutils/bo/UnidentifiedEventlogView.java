package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * A dto to show unidentified event logs. Contains required info about unidentified person info.
 */
public class UnidentifiedEventlogView {

  /**
   * Fields and accessors share the closeMatchClount spelling. Rename all of them together or the
   * getter and setter pairing breaks.
   */
  private int closeMatchClount;
  private ErrorEventType errorEventType;
  @JsonSerialize(using = CustomDateSerializer.class)
  @JsonDeserialize(using = CustomDateDeserializer.class)
  private Date eventTime;
  /**
   * java.util.Date carries no zone, so the event's zone is kept here as a separate int.
   */
  private int eventTimezone;
  /**
   * The int fields default to 0, so a view whose score was never set reads as maxScore 0.
   */
  private int maxScore;
  private Person person;

  /**
   * @return the closeMatchClount
   */
  public int getCloseMatchClount() {
    return closeMatchClount;
  }

  /**
   * @return the errorEventType
   */
  public ErrorEventType getErrorEventType() {
    return errorEventType;
  }

  /**
   * @return the eventTime
   */
  public Date getEventTime() {
    return eventTime;
  }

  /**
   * @return the eventTimezone
   */
  public int getEventTimezone() {
    return eventTimezone;
  }

  /**
   * @return the maxScore
   */
  public int getMaxScore() {
    return maxScore;
  }

  /**
   * @return the person
   */
  public Person getPerson() {
    return person;
  }

  /**
   * @param closeMatchClount the closeMatchClount to set
   */
  public void setCloseMatchClount(int closeMatchClount) {
    this.closeMatchClount = closeMatchClount;
  }

  /**
   * @param errorEventType the errorEventType to set
   */
  public void setErrorEventType(ErrorEventType errorEventType) {
    this.errorEventType = errorEventType;
  }

  /**
   * @param eventTime the eventTime to set
   */
  public void setEventTime(Date eventTime) {
    this.eventTime = eventTime;
  }

  /**
   * @param eventTimezone the eventTimezone to set
   */
  public void setEventTimezone(int eventTimezone) {
    this.eventTimezone = eventTimezone;
  }

  /**
   * @param maxScore the maxScore to set
   */
  public void setMaxScore(int maxScore) {
    this.maxScore = maxScore;
  }

  /**
   * @param person the person to set
   */
  public void setPerson(Person person) {
    this.person = person;
  }
}
