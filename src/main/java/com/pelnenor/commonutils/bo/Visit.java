package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * The meeting of two or more persons for business or any other reason.
 */
public class Visit {

  /**
   * Plain holder for a visit. No field is required, and the empty constructor leaves every field
   * null.
   */
  private Customer customer;
  private Long id;
  private String visitCode;
  /**
   * visitStart and visitEnd are not checked against each other. Both Dates are kept by reference,
   * so a caller that mutates one also changes this visit.
   */
  @JsonSerialize(using = CustomDateSerializer.class)
  @JsonDeserialize(using = CustomDateDeserializer.class)
  private Date visitEnd;
  @JsonSerialize(using = CustomDateSerializer.class)
  @JsonDeserialize(using = CustomDateDeserializer.class)
  private Date visitStart;
  /**
   * visitor holds a full Person object rather than an id.
   */
  private Person visitor;

  /**
   * Instantiates a new visit.
   */
  public Visit() {
  }

  /**
   * Gets the customer.
   *
   * @return the customer
   */
  public Customer getCustomer() {
    return customer;
  }

  /**
   * Gets the id.
   *
   * @return the id
   */
  public Long getId() {
    return id;
  }

  /**
   * Gets the visit code.
   *
   * @return the visitCode
   */
  public String getVisitCode() {
    return visitCode;
  }

  /**
   * Gets the visit end.
   *
   * @return the visitEnd
   */
  public Date getVisitEnd() {
    return visitEnd;
  }

  /**
   * Gets the visit start.
   *
   * @return the visitStart
   */
  public Date getVisitStart() {
    return visitStart;
  }

  /**
   * Gets the visitor.
   *
   * @return the visitor
   */
  public Person getVisitor() {
    return visitor;
  }

  /**
   * Sets the customer.
   *
   * @param customer the new customer
   */
  public void setCustomer(Customer customer) {
    this.customer = customer;
  }

  /**
   * Sets the id.
   *
   * @param id the new id
   */
  public void setId(Long id) {
    this.id = id;
  }

  /**
   * Sets the visit code.
   *
   * @param visitCode the visitCode to set
   */
  public void setVisitCode(String visitCode) {
    this.visitCode = visitCode;
  }

  /**
   * Sets the visit end.
   *
   * @param visitEnd the visitEnd to set
   */
  public void setVisitEnd(Date visitEnd) {
    this.visitEnd = visitEnd;
  }

  /**
   * Sets the visit start.
   *
   * @param visitStart the visitStart to set
   */
  public void setVisitStart(Date visitStart) {
    this.visitStart = visitStart;
  }

  /**
   * Sets the visitor.
   *
   * @param visitor the visitor to set
   */
  public void setVisitor(Person visitor) {
    this.visitor = visitor;
  }
}
