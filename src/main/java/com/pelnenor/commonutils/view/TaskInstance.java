/*
 * Turns a Task's daily time settings into concrete Date windows for one calendar day: the shift
 * itself plus the periods in which check-in and check-out are accepted. getInstance builds the
 * shift first and then derives both windows from it, moving a bound by one day where needed so the
 * windows stay ordered around the shift. The getters only read the result.
 */
package com.pelnenor.commonutils.view;

import com.pelnenor.commonutils.bo.Task;
import com.pelnenor.commonutils.util.DateUtil;

import java.util.Date;

public class TaskInstance {

    private Date checkInEnd;
    private Date checkInStart;
    private Date checkOutEnd;
    private Date checkOutStart;
    private Date shiftEnd;
    private Date shiftStart;
    private Task task;

    /**
     * Seconds values are unboxed with intValue, so each one that is read must be non-null.
     */
    public static TaskInstance getInstance(Task task, Date day) {
        TaskInstance instance = new TaskInstance();
        instance.task = task;

        //set Shift times
        instance.shiftStart = DateUtil.combineDateAndTime(day, task.getStartTimeSeconds().intValue());
        instance.shiftEnd = DateUtil.combineDateAndTime(day, task.getEndTimeSeconds().intValue());
        // A start later than the end means the shift crosses midnight, e.g. 22:00 to 06:00, so the
        // end moves to 06:00 on the next day.
        if (instance.shiftStart.after(instance.shiftEnd)) {
            instance.shiftEnd = DateUtil.addDays(instance.shiftEnd, 1);
        }

        //set Checkin times
        if (!task.isRestrictCheckin()) {
            // Without a restriction, check-in opens at the earlier of shiftStart and one day
            // before shiftEnd; for 09:00–17:00 that is 17:00 the previous day, and it stays open
            // until shiftEnd.
            instance.checkInStart = DateUtil.addDays(instance.shiftEnd, -1);
            if (instance.checkInStart.after(instance.shiftStart)) {
                instance.checkInStart = instance.shiftStart;
            }
            instance.checkInEnd = instance.shiftEnd;
        } else {
            instance.checkInStart = DateUtil.combineDateAndTime(day, task.getCheckinStart().intValue());
            // The one-day moves keep checkInStart no later than shiftStart and checkInEnd no
            // earlier than it.
            if (instance.checkInStart.after(instance.shiftStart)) {
                instance.checkInStart = DateUtil.addDays(instance.checkInStart, -1);
            }
            instance.checkInEnd = DateUtil.combineDateAndTime(day, task.getCheckinEnd().intValue());
            if (instance.shiftStart.after(instance.checkInEnd)) {
                instance.checkInEnd = DateUtil.addDays(instance.checkInEnd, 1);
            }
        }

        //set Checkout times
        if (!task.isRestrictCheckout()) {
            instance.checkOutStart = DateUtil.addDays(instance.shiftEnd, -1);
            if (instance.checkOutStart.after(instance.shiftStart)) {
                instance.checkOutStart = instance.shiftStart;
            }

            // The open check-out window ends at the later of one day after shiftStart and
            // shiftEnd.
            instance.checkOutEnd = DateUtil.addDays(instance.shiftStart, 1);
            if (instance.checkOutEnd.before(instance.shiftEnd)) {
                instance.checkOutEnd = instance.shiftEnd;
            }
        } else {
            instance.checkOutStart = DateUtil.combineDateAndTime(day, task.getCheckoutStart().intValue());
            // The same rule applies around shiftEnd: checkOutStart is pulled back to no later than
            // it, and checkOutEnd is pushed forward to no earlier than it.
            if (instance.checkOutStart.after(instance.shiftEnd)) {
                instance.checkOutStart = DateUtil.addDays(instance.checkOutStart, -1);
            }

            instance.checkOutEnd = DateUtil.combineDateAndTime(day, task.getCheckoutEnd().intValue());
            if (instance.shiftEnd.after(instance.checkOutEnd)) {
                instance.checkOutEnd = DateUtil.addDays(instance.checkOutEnd, 1);
            }
        }

        return instance;
    }

    public Date getCheckInEnd() {
        return checkInEnd;
    }

    public Date getCheckInStart() {
        return checkInStart;
    }

    public Date getCheckOutEnd() {
        return checkOutEnd;
    }

    public Date getCheckOutStart() {
        return checkOutStart;
    }

    public Date getShiftEnd() {
        return shiftEnd;
    }

    public Date getShiftStart() {
        return shiftStart;
    }

    public Task getTask() {
        return task;
    }
}
