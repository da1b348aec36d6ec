/*
 * Copies an EventLogView into an immutable row and turns its timestamp text into a Date once, when
 * the row is built, so later reads do no parsing.
 */
package com.pelnenor.ncheck_personal.dataService.bo;

import com.pelnenor.ncheck_personal.dataService.bo.view.EventLogView;
import com.pelnenor.registrationutils.version4.util.DateUtil;

import java.util.Date;

/**
 * An event log row as the screens show it.
 */
public class EventLogReturnValue {

    private final long eventId;
    private final Date timeStamp;

    public EventLogReturnValue(EventLogView view) {
        this.eventId = view.getEventId();
        // A missing timestamp stays null and is never passed to DateUtil.getDate.
        this.timeStamp = view.getTimeStamp() == null ? null : DateUtil.getDate(view.getTimeStamp());
    }

    public long getEventId() {
        return eventId;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }
}
