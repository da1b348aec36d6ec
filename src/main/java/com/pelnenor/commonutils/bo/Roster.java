/*
 * Describes a roster with id, name, type, start, end and deleted dates and a repetition count. It
 * plugs into SyncEntity by mapping the abstract primary key onto rosterId. The three Date fields
 * go through the project's custom Jackson date serializer and deserializer, so their JSON form is
 * defined by those classes.
 */
package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class Roster extends SyncEntity {
    /**
     * Stays null until assigned, so getPrimaryKey returns null for a roster not yet given an id.
     */
    private Long rosterId;
    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date startDate;
    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date endDate;
    private String rosterName;
    /**
     * New rosters default to WEEKLY with a repetition of 1 unless a setter or deserialized JSON
     * overrides them.
     */
    private RosterType rosterType = RosterType.WEEKLY;

    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date deletedDate;
    private Integer repetition = 1;

    public Roster() {
    }

    public Date getDeletedDate() {
        return deletedDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Reads the same field as getRosterId; after setPrimaryKey(5L) both getters return 5.
     */
    @Override
    public Long getPrimaryKey() {
        return rosterId;
    }

    public Integer getRepetition() {
        return repetition;
    }

    public Long getRosterId() {
        return rosterId;
    }

    public String getRosterName() {
        return rosterName;
    }

    public RosterType getRosterType() {
        return rosterType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setDeletedDate(Date deletedDate) {
        this.deletedDate = deletedDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public void setPrimaryKey(Long primaryKey) {
        this.rosterId = primaryKey;
    }

    public void setRepetition(Integer repetition) {
        this.repetition = repetition;
    }

    public void setRosterId(Long rosterId) {
        this.rosterId = rosterId;
    }

    public void setRosterName(String rosterName) {
        this.rosterName = rosterName;
    }

    public void setRosterType(RosterType rosterType) {
        this.rosterType = rosterType;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
