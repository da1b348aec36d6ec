/*
 * Holds the shift, check-in and check-out windows that TaskInstance.getInstance computes for a
 * task on a given day, built once when the object is constructed.
 */
package com.pelnenor.commonutils.view;

import com.pelnenor.commonutils.bo.Task;

import java.util.Date;

public class RosterItemStatistics {

    private final TaskInstance taskInstance;

    public RosterItemStatistics(Task task, Date day) {
        this.taskInstance = TaskInstance.getInstance(task, day);
    }

    public TaskInstance getTaskInstance() {
        return taskInstance;
    }
}
