/*
 * Mutable holder with a getter/setter pair for each field, combining roster settings (type, start
 * date, repetition) with item settings (day number, task id, assigned user and group). Nothing is
 * validated or derived, so fields that are not set stay null.
 */
package com.pelnenor.commonutils.view;

import com.pelnenor.commonutils.bo.RosterType;

import java.util.Date;

public class RosterWithRosterItem {

    /**
     * Both assignedGroupId and assignedUserId are kept; the class does not require exactly one of
     * them to be set.
     */
    private Long assignedGroupId;
    private Long assignedUserId;
    private Integer dayNumber;
    private Integer repetition;
    private RosterType rosterType;
    private Date startDate;
    /**
     * Only the task's id is held, not a Task object, so callers look up the task themselves.
     */
    private Long taskId;

    public Long getAssignedGroupId() {
        return assignedGroupId;
    }

    public Long getAssignedUserId() {
        return assignedUserId;
    }

    public Integer getDayNumber() {
        return dayNumber;
    }

    public Integer getRepetition() {
        return repetition;
    }

    public RosterType getRosterType() {
        return rosterType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setAssignedGroupId(Long assignedGroupId) {
        this.assignedGroupId = assignedGroupId;
    }

    public void setAssignedUserId(Long assignedUserId) {
        this.assignedUserId = assignedUserId;
    }

    public void setDayNumber(Integer dayNumber) {
        this.dayNumber = dayNumber;
    }

    public void setRepetition(Integer repetition) {
        this.repetition = repetition;
    }

    public void setRosterType(RosterType rosterType) {
        this.rosterType = rosterType;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

}
