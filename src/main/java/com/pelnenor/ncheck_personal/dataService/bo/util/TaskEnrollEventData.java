/*
 * Reads a verification reply through Simple XML. Non-strict parsing skips unknown elements. The
 * getters convert wire forms: the timestamp text becomes a Date, and the boxed second counts
 * become a primitive array.
 */
package com.pelnenor.ncheck_personal.dataService.bo.util;

import com.pelnenor.registrationutils.version4.bo.Event;
import com.pelnenor.registrationutils.version4.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.registrationutils.version4.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Result of a verification: the status, the inserted event log, the events made, and the user's
 * worked seconds for the day, week and month.
 */
@Root(name = "TaskEnrollEventData", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class TaskEnrollEventData {

    /**
     * Optional, so a reply without Event elements leaves this null, and getEvents passes that null
     * on.
     */
    @ElementList(required = false, entry = "Event", type = Event.class)
    private List<Event> Events;
    @Element(required = false)
    private long InsertedId;
    @Element(required = false)
    private TaskEnrollmentStatusCode Status;
    @Element(required = false)
    private String TimeStamp;
    @Element(required = false)
    private String UserName;
    /**
     * Each entry is an element named long holding one number. getWorkHoursSec unboxes them in the
     * order the server sent.
     */
    @ElementList(required = false, entry = "long", type = Long.class)
    private List<Long> WorkHoursSec;

    public List<Event> getEvents() {
        return Events;
    }

    public long getInsertedId() {
        return InsertedId;
    }

    public TaskEnrollmentStatusCode getStatus() {
        return Status;
    }

    public Date getTimeStamp() {
        // Parses again on every call, so a caller that needs one Date should keep the result.
        // Returns null when the reply had no TimeStamp.
        return TimeStamp == null ? null : DateUtil.getDate(TimeStamp);
    }

    public String getUserName() {
        return UserName;
    }

    /**
     * Returns null, not an empty array, when the reply had no WorkHoursSec. An empty list gives a
     * zero-length array.
     */
    public long[] getWorkHoursSec() {
        if (WorkHoursSec == null) {
            return null;
        }
        long[] seconds = new long[WorkHoursSec.size()];
        for (int i = 0; i < seconds.length; i++) {
            // Unboxing would throw NullPointerException if the list held a null entry.
            seconds[i] = WorkHoursSec.get(i);
        }
        return seconds;
    }
}
