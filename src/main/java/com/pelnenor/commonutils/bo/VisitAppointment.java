package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * The appointment time and date where two or more persons should meet.
 */
public class VisitAppointment {

  /**
   * Plain holder for an appointment; setters store values as given. Both dates use the custom
   * serializer and deserializer pair and are kept by reference, and nothing checks that the start
   * precedes the end.
   */
  @JsonSerialize(using = CustomDateSerializer.class)
  @JsonDeserialize(using = CustomDateDeserializer.class)
  private Date appointmentEnd;
  @JsonSerialize(using = CustomDateSerializer.class)
  @JsonDeserialize(using = CustomDateDeserializer.class)
  private Date appointmentStart;
  private RosterItem attendantRosterItem;
  /**
   * canceled and completed are boxed Booleans, so each can be null as well as true or false.
   * Unboxing a null one into a boolean throws NullPointerException.
   */
  private Boolean canceled;
  private String comment;
  private Boolean completed;
  private CustomData customData;
  private Customer customer;
  /**
   * id is a boxed Long and stays null until set.
   */
  private Long id;
  /**
   * sequenceIndex, slotIndex and timeZone are ints that default to 0, so a stored 0 cannot be told
   * apart from a value never set.
   */
  private int sequenceIndex;
  private int slotIndex;
  private int timeZone;
  /**
   * visit and visitJob are separate references. Setting one does not update the other or any link
   * back from them.
   */
  private Visit visit;
  private VisitJob visitJob;
  /**
   * The notes are a raw byte array, stored and returned by reference rather than copied.
   */
  private byte[] visitNotes;

  /**
   * Instantiates a new appointment.
   */
  public VisitAppointment() {
  }

  /**
   * Gets the appointment end.
   *
   * @return the appointmentEnd
   */
  public Date getAppointmentEnd() {
    return appointmentEnd;
  }

  /**
   * Gets the appointment start.
   *
   * @return the appointmentStart
   */
  public Date getAppointmentStart() {
    return appointmentStart;
  }

  /**
   * @return the attendantRosterItem
   */
  public RosterItem getAttendantRosterItem() {
    return attendantRosterItem;
  }

  /**
   * Gets the canceled.
   *
   * @return the canceled
   */
  public Boolean getCanceled() {
    return canceled;
  }

  /**
   * Gets the comment.
   *
   * @return the comment
   */
  public String getComment() {
    return comment;
  }

  /**
   * Gets the completed.
   *
   * @return the completed
   */
  public Boolean getCompleted() {
    return completed;
  }

  /**
   * Gets the custom data.
   *
   * @return the customData
   */
  public CustomData getCustomData() {
    return customData;
  }

  /**
   * @return the customer
   */
  public Customer getCustomer() {
    return customer;
  }

  /**
   * @return the id
   */
  public Long getId() {
    return id;
  }

  /**
   * Gets the sequence index.
   *
   * @return the sequenceIndex
   */
  public int getSequenceIndex() {
    return sequenceIndex;
  }

  /**
   * Gets the slot index.
   *
   * @return the slotIndex
   */
  public int getSlotIndex() {
    return slotIndex;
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
   * @return the visit
   */
  public Visit getVisit() {
    return visit;
  }

  /**
   * @return the visitJob
   */
  public VisitJob getVisitJob() {
    return visitJob;
  }

  /**
   * Gets the visit notes.
   *
   * @return the visitNotes
   */
  public byte[] getVisitNotes() {
    return visitNotes;
  }

  /**
   * Sets the appointment end.
   *
   * @param appointmentEnd the appointmentEnd to set
   */
  public void setAppointmentEnd(Date appointmentEnd) {
    this.appointmentEnd = appointmentEnd;
  }

  /**
   * Sets the appointment start.
   *
   * @param appointmentStart the appointmentStart to set
   */
  public void setAppointmentStart(Date appointmentStart) {
    this.appointmentStart = appointmentStart;
  }

  /**
   * @param attendantRosterItem the attendantRosterItem to set
   */
  public void setAttendantRosterItem(RosterItem attendantRosterItem) {
    this.attendantRosterItem = attendantRosterItem;
  }

  /**
   * Sets the canceled.
   *
   * @param canceled the canceled to set
   */
  public void setCanceled(Boolean canceled) {
    this.canceled = canceled;
  }

  /**
   * Sets the comment.
   *
   * @param comment the comment to set
   */
  public void setComment(String comment) {
    this.comment = comment;
  }

  /**
   * Sets the completed.
   *
   * @param completed the completed to set
   */
  public void setCompleted(Boolean completed) {
    this.completed = completed;
  }

  /**
   * Sets the custom data.
   *
   * @param customData the customData to set
   */
  public void setCustomData(CustomData customData) {
    this.customData = customData;
  }

  /**
   * @param customer the customer to set
   */
  public void setCustomer(Customer customer) {
    this.customer = customer;
  }

  /**
   * @param id the id to set
   */
  public void setId(Long id) {
    this.id = id;
  }

  /**
   * Sets the sequence index.
   *
   * @param sequenceIndex the sequenceIndex to set
   */
  public void setSequenceIndex(int sequenceIndex) {
    this.sequenceIndex = sequenceIndex;
  }

  /**
   * Sets the slot index.
   *
   * @param slotIndex the slotIndex to set
   */
  public void setSlotIndex(int slotIndex) {
    this.slotIndex = slotIndex;
  }

  /**
   * Sets the time zone.
   *
   * @param timeZone the timeZone to set
   */
  public void setTimeZone(int timeZone) {
    this.timeZone = timeZone;
  }

  /**
   * @param visit the visit to set
   */
  public void setVisit(Visit visit) {
    this.visit = visit;
  }

  public void setVisitJob(VisitJob visitJob) {
    this.visitJob = visitJob;
  }

  /**
   * Sets the visit notes.
   *
   * @param visitNotes the visitNotes to set
   */
  public void setVisitNotes(byte[] visitNotes) {
    this.visitNotes = visitNotes;
  }

}
