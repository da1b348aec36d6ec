/*
 * Read-only holder that pairs a task with the event type expected next, the event log entry before
 * it and the start of the task's current instance; all four values are set once in the constructor
 * and only read through getters afterwards.
 */
package com.pelnenor.commonutils.view;

import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.Eventlog;
import com.pelnenor.commonutils.bo.Task;

import java.util.Date;

public class NextTaskAndEvent {

    private EventType nextEvent;
    private Task nextTask;
    private Eventlog previousEventLog;
    private Date taskInstanceStart;

    /**
     * The task comes before the event type here, unlike the field order, so callers must pass
     * arguments in this order.
     */
    public NextTaskAndEvent(Task nextTask, EventType nextEvent, Eventlog previousEventLog,
            Date taskInstanceStart) {
        this.nextEvent = nextEvent;
        this.nextTask = nextTask;
        this.previousEventLog = previousEventLog;
        this.taskInstanceStart = taskInstanceStart;
    }

    public EventType getNextEvent() {
        return nextEvent;
    }

    public Task getNextTask() {
        return nextTask;
    }

    public Eventlog getPreviousEventLog() {
        return previousEventLog;
    }

    public Date getTaskInstanceStart() {
        return taskInstanceStart;
    }
}
