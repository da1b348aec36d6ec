package com.pelnenor.ncheck_personal.dataService.bo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * A stored event log. It is read from the server and sent back whole when its description changes.
 */
@Root(name = "EventLog", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class EventLog {

    @Element(required = false)
    private String Description;
    @Element(required = false)
    private long DeviceId;
    @Element(required = false)
    private long EventId;
    @Element(required = false)
    private long EventLogId;
    @Element(required = false)
    private String TimeStamp;
    @Element(required = false)
    private long UserId;

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        this.Description = description;
    }
}
