package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Define user groups membership. A user can be assigned to many groups there the entity has
 * startDate and end date fields.
 */
public class UserGroupMembership extends BaseTimestampEntity {

  /**
   * Links a member id to a group id over a date range. Both are plain Long ids, not loaded
   * objects.
   */
  private Long assignedGroupId;
  /**
   * Dates are stored as given. Nothing here checks that startDate precedes endDate or that either
   * is set.
   */
  @JsonSerialize(using = CustomDateSerializer.class)
  @JsonDeserialize(using = CustomDateDeserializer.class)
  private Date endDate;
  /**
   * member holds an id, not a Person.
   */
  private Long member;
  @JsonSerialize(using = CustomDateSerializer.class)
  @JsonDeserialize(using = CustomDateDeserializer.class)
  private Date startDate;
  private Long userGroupMembershipId;

  /**
   * @return the groupId
   */
  public Long getAssignedGroupId() {
    return assignedGroupId;
  }

  /**
   * @return the endDate
   */
  public Date getEndDate() {
    return endDate;
  }

  /**
   * @return the member
   */
  public Long getMember() {
    return member;
  }

  /**
   * @return the startDate
   */
  public Date getStartDate() {
    return startDate;
  }

  /**
   * @return the userGroupMembershipId
   */
  public Long getUserGroupMembershipId() {
    return userGroupMembershipId;
  }

  /**
   * @param groupId the groupId to set
   */
  public void setAssignedGroupId(Long groupId) {
    this.assignedGroupId = groupId;
  }

  /**
   * @param endDate the endDate to set
   */
  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  /**
   * @param member the member to set
   */
  public void setMember(Long member) {
    this.member = member;
  }

  /**
   * @param startDate the startDate to set
   */
  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  /**
   * @param userGroupMembershipId the userGroupMembershipId to set
   */
  public void setUserGroupMembershipId(Long userGroupMembershipId) {
    this.userGroupMembershipId = userGroupMembershipId;
  }
}
