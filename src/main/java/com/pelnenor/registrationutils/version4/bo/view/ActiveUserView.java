/*
 * Maps an active-user record onto a User with extra event, task, online, location, shift and group
 * fields, read and written as XML by the Simple framework in the model namespace. The last log
 * time is kept as text and converted through DateUtil in its getter and setter, so the XML holds a
 * string while callers see a Date. Views are equal by user id and sort by modified date, newest
 * first.
 */
package com.pelnenor.registrationutils.version4.bo.view;

import com.pelnenor.registrationutils.version4.bo.GeoLocation;
import com.pelnenor.registrationutils.version4.bo.User;
import com.pelnenor.registrationutils.version4.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Order fixes the element sequence on write, and strict = false lets a read skip XML elements that
 * no field maps.
 */
@Root(name = "ActiveUserView", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(
        elements = {"SystemId", "AllRestrictedLocations", "CreatedDate",
                "CustomerId", "DisablePassword", "EmailAddress", "FirstName",
                "_isOnline", "LastEventDescrition", "LastEventId",
                "LastLogTime", "LastName", "LoginName", "LongField1",
                "LongField2", "LongField3", "LongField4", "LongField5",
                "ModifiedDate", "Photo", "Status", "StringField1",
                "StringField2", "StringField3", "StringField4", "StringField5",
                "TaskId", "UserGroupIds", "UserGroupNames", "_isOnline",
                "UserId"})
public class ActiveUserView extends User implements Comparable<ActiveUserView> {

    // Only this field and the lists may be missing from incoming XML; the other plain elements are
    // required by default, so a read without one of them fails.
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String LastEventDescrition;
    @Element
    @Namespace(reference = "NCheck.Core.Model")
    private long LastEventId;
    @Element
    @Namespace(reference = "NCheck.Core.Model")
    private String LastLogTime;
    @Element
    @Namespace(reference = "NCheck.Core.Model")
    private long TaskId;
    @Element
    @Namespace(reference = "NCheck.Core.Model")
    private boolean _isOnline;
    @ElementList(inline = false, required = false, type = GeoLocation.class)
    @Namespace(reference = "NCheck.Core.Model")
    private List<GeoLocation> AllRestrictedLocations;
    @ElementList(inline = false, required = false, type = String.class)
    @Namespace(reference = "NCheck.Core.Model")
    private List<String> ShiftNames;
    @ElementList(inline = false, required = false, type = Long.class)
    @Namespace(reference = "NCheck.Core.Model")
    public List<Long> UserGroupIds;
    @ElementList(inline = false, required = false, type = String.class)
    @Namespace(reference = "NCheck.Core.Model")
    private List<String> UserGroupNames;

    // Two views are equal when both carry the same user id, whatever their other fields hold, so
    // List.contains or remove will match a freshly read copy of the same user.
    public boolean equals(Object other) {
        return (other != null)
                && ((other instanceof ActiveUserView))
                && (((ActiveUserView) other).getUserId() == getUserId());
    }

    public List<GeoLocation> getAllRestrictedLocations() {
        return this.AllRestrictedLocations;
    }

    public long getLastEventId() {
        return this.LastEventId;
    }

    // Returns null for a missing or empty stored string instead of passing it to DateUtil; any
    // other text is parsed by DateUtil.getDate.
    public Date getLastLogTime() {
        if ((this.LastLogTime != null) && (this.LastLogTime.length() > 0)) {
            return DateUtil.getDate(this.LastLogTime);
        }
        return null;
    }

    public List<String> getShiftNames() {
        return this.ShiftNames;
    }

    public long getTaskId() {
        return this.TaskId;
    }

    public List<String> getUserGroupNames() {
        return this.UserGroupNames;
    }

    public boolean is_isOnline() {
        return this._isOnline;
    }

    public void setAllRestrictedLocations(List<GeoLocation> allRestrictedLocations) {
        this.AllRestrictedLocations = allRestrictedLocations;
    }

    public void setIsOnline(boolean value) {
        this._isOnline = value;
    }

    public void setLastEventId(long value) {
        this.LastEventId = value;
    }

    // Stores the Date as the string DateUtil.getDate produces, so the serialized field always
    // holds text.
    public void setLastLogTime(Date value) {
        this.LastLogTime = DateUtil.getDate(value);
    }

    public void setShiftNames(List<String> value) {
        this.ShiftNames = value;
    }

    public void setTaskId(long value) {
        this.TaskId = value;
    }

    public void setUserGroupNames(List<String> value) {
        this.UserGroupNames = value;
    }

    public String toString() {
        return getFirstName() + " " + getLastName();
    }

    @Override
    public int compareTo(ActiveUserView another) {
        // Compares the other view's modified date against this one's, which reverses the natural
        // order, so a sort puts the most recently modified view first; a view modified later sorts
        // before one modified earlier.
        return another.getModifiedDate().compareTo(this.getModifiedDate());
    }
}
