package com.pelnenor.registrationutils.version4.bo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * A shift: its start as seconds after midnight and its length in seconds.
 */
@Root(name = "Task", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class Task {

    @Element(required = false)
    private long SpanTimeSeconds;
    @Element(required = false)
    private long StartTimeSeconds;

    public long getStartTimeSeconds() {
        return StartTimeSeconds;
    }

    public long getSpanTimeSeconds() {
        return SpanTimeSeconds;
    }
}
