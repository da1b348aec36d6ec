package com.pelnenor.registrationutils.version4.bo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * An event kind of the standard server: EventId 1 is a check-in, 2 a check-out.
 */
@Root(name = "Event", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class Event {

    @Element(required = false)
    private long EventId;

    public long getEventId() {
        return EventId;
    }
}
