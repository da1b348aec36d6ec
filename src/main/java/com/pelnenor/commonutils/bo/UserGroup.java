package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;
import java.util.Objects;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * The Class UserGroup.
 */
public class UserGroup extends BaseTimestampEntity {

  private Customer customer;
  /**
   * The deleted date uses the same custom serializer and deserializer pair as the other entity
   * dates.
   */
  @JsonSerialize(using = CustomDateSerializer.class)
  @JsonDeserialize(using = CustomDateDeserializer.class)
  private Date deletedDate;
  private String description;
  private String groupCode;
  private Long groupId;

  /**
   * Groups are equal when their groupCode values match. groupId, customer and description are
   * ignored.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof UserGroup) {
      return Objects.equals(((UserGroup)obj).getGroupCode(), groupCode);
    }
    return false;
  }

  /**
   * @return the customer
   */
  public Customer getCustomer() {
    return customer;
  }

  /**
   * Gets the deletedDate
   * 
   * @return the deleted date
   */
  public Date getDeletedDate() {
    return deletedDate;
  }

  /**
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * @return the groupCode
   */
  public String getGroupCode() {
    return groupCode;
  }

  /**
   * @return the groupId
   */
  public Long getGroupId() {
    return groupId;
  }

  /**
   * Hashes groupCode only, to stay consistent with equals. Objects.hash accepts a null groupCode.
   */
  @Override
  public int hashCode() {
    return Objects.hash(groupCode);
  }

  /**
   * @param customer the customer to set
   */
  public void setCustomer(Customer customer) {
    this.customer = customer;
  }

  /**
   * @param deletedDate the deletedDate to set
   */
  public void setDeletedDate(Date deletedDate) {
    this.deletedDate = deletedDate;
  }

  /**
   * @param description the description to set
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * @param groupCode the groupCode to set
   */
  public void setGroupCode(String groupCode) {
    this.groupCode = groupCode;
  }

  /**
   * @param groupId the groupId to set
   */
  public void setGroupId(Long groupId) {
    this.groupId = groupId;
  }

  /**
   * Returns groupCode alone, which is null until set.
   */
  @Override
  public String toString() {
    return groupCode;
  }
}
