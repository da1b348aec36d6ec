/*
 * Represents one entry of a roster, linking it to a task, a job location, an assigned person or
 * user group, people groups and a day number. It exposes rosterItemId to SyncEntity as the primary
 * key. Equality and hashing use rosterItemId alone, so two items with the same id count as the
 * same entry whatever else differs.
 */
package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;
import java.util.Set;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class RosterItem extends SyncEntity {
    private Long rosterItemId;
    /**
     * Kept alongside the roster object; setting one never updates the other. Callers must keep
     * rosterId and roster consistent themselves, and likewise taskId and task.
     */
    private Long rosterId;
    private Long taskId;
    private PhysicalLocation jobLocation;
    private Person assignedUser;
    private UserGroup assignedGroup;
    private Set<RosterItemPersonGroup> peopleGroups;
    private Task task;
    /**
     * Starts at 1 for a newly created item.
     */
    private Integer dayNumber = 1;

    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date deletedDate;
    private Roster roster;

    public RosterItem() {
    }

    /**
     * Uses instanceof, so a subclass instance with the same id also compares equal. rosterItemId
     * must be non-null before equals or hashCode is called, because both dereference it and would
     * throw NullPointerException. An item without an id therefore cannot be put in a HashSet.
     */
    @Override
    public boolean equals(Object ob) {
        if (ob instanceof RosterItem) {
            return this.rosterItemId.equals(((RosterItem) ob).getRosterItemId());
        }
        return false;
    }

    public UserGroup getAssignedGroup() {
        return assignedGroup;
    }

    public Person getAssignedUser() {
        return assignedUser;
    }

    public Integer getDayNumber() {
        return dayNumber;
    }

    public Date getDeletedDate() {
        return deletedDate;
    }

    public PhysicalLocation getJobLocation() {
        return jobLocation;
    }

    public Set<RosterItemPersonGroup> getPeopleGroups() {
        return peopleGroups;
    }

    @Override
    public Long getPrimaryKey() {
        return rosterItemId;
    }

    public Roster getRoster() {
        return roster;
    }

    public Long getRosterId() {
        return rosterId;
    }

    public Long getRosterItemId() {
        return rosterItemId;
    }

    public Task getTask() {
        return task;
    }

    public Long getTaskId() {
        return taskId;
    }

    @Override
    public int hashCode() {
        return rosterItemId.hashCode();
    }

    public void setAssignedGroup(UserGroup assignedGroup) {
        this.assignedGroup = assignedGroup;
    }

    public void setAssignedUser(Person assignedUser) {
        this.assignedUser = assignedUser;
    }

    public void setDayNumber(Integer dayNumber) {
        this.dayNumber = dayNumber;
    }

    public void setDeletedDate(Date deletedDate) {
        this.deletedDate = deletedDate;
    }

    public void setJobLocation(PhysicalLocation jobLocation) {
        this.jobLocation = jobLocation;
    }

    public void setPeopleGroups(Set<RosterItemPersonGroup> peopleGroups) {
        this.peopleGroups = peopleGroups;
    }

    /**
     * Writes the same field as setRosterItemId, so assigning a key also changes equality and hash.
     * Do it before the item is placed in a hash-based collection.
     */
    @Override
    public void setPrimaryKey(Long primaryKey) {
        this.rosterItemId = primaryKey;
    }

    public void setRoster(Roster roster) {
        this.roster = roster;
    }

    public void setRosterId(Long rosterId) {
        this.rosterId = rosterId;
    }

    public void setRosterItemId(Long rosterItemId) {
        this.rosterItemId = rosterItemId;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }
}
