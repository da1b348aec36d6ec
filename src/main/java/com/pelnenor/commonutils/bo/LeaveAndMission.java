/*
 * Holds a leave or mission interval for a person: start and end dates, the Person and its id, an
 * approval status, a leave policy and a deleted flag. When Jackson turns the object into JSON or
 * reads it back, both dates go through the custom date serializer and deserializer. Status and
 * policy start at NONE.
 */
package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * The <code>LeaveAndMission</code> class represents the bo object of the
 * LeaveAndMission entity.
 * 
 */
public class LeaveAndMission {

    public enum ApprovalStatus {
        APPROVED,
        NONE,
        REJECTED;
    }

    public enum LeavePolicy {
        NONE,
        RESTRICTED;
    }

    /**
     * Only endDate and startDate use the custom converters; the date text format is whatever those
     * classes define.
     */
    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date endDate;
    private Long leaveId;
    /**
     * person and personId are set separately, and nothing here keeps personId equal to the
     * attached Person's id.
     */
    private Person person;
    private Long personId;
    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date startDate;
    /**
     * Starts as NONE, but setApprovalStatus accepts null, and getApprovalStatus then returns null,
     * unlike getLeavePolicy.
     */
    private ApprovalStatus approvalStatus = ApprovalStatus.NONE;
    private LeavePolicy leavePolicy = LeavePolicy.NONE;
    private boolean isDeleted = false;


    public ApprovalStatus getApprovalStatus() {
        return approvalStatus;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Long getLeaveId() {
        return leaveId;
    }

    /**
     * Replaces a null policy with NONE, so this getter never returns null. After
     * setLeavePolicy(null), the first read writes NONE back into the field.
     */
    public LeavePolicy getLeavePolicy() {
        if (leavePolicy == null) {
            leavePolicy = LeavePolicy.NONE;
        }
        return leavePolicy;
    }

    public Person getPerson() {
        return person;
    }

    public Long getPersonId() {
        return personId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setApprovalStatus(ApprovalStatus approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setLeaveId(Long leaveId) {
        this.leaveId = leaveId;
    }

    public void setLeavePolicy(LeavePolicy leavePolicy) {
        this.leavePolicy = leavePolicy;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

}
