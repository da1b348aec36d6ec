package com.pelnenor.ncheck_personal.dataService.bo.view;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * One row of the user's event log: the event kind (1 check-in, 2 check-out) and its local time
 * as "yyyy-MM-ddTHH:mm:ss".
 */
@Root(name = "EventLogView", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class EventLogView {

    @Element(required = false)
    private long EventId;
    @Element(required = false)
    private String TimeStamp;

    public long getEventId() {
        return EventId;
    }

    public String getTimeStamp() {
        return TimeStamp;
    }
}
