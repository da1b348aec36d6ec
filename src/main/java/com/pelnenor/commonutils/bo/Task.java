/*
 * Models a scheduled task as times in seconds, with optional check-in, checkout and overtime
 * windows that only matter when their restrict flags are set. getSpanTime and getOTSpanTime turn a
 * start/end pair into a length and treat a start at or after the end as wrapping past midnight.
 * getDefaultTask builds an unrestricted task covering a whole start-to-end range, and updateTask
 * copies schedule settings from another task while nulling windows whose restriction is off.
 * Identity, equality and hashing all rest on taskId, which also serves as the primary key.
 */
package com.pelnenor.commonutils.bo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The Class Task.
 */
public class Task extends SyncEntity {

  private Long startTimeSeconds;
  private Long endTimeSeconds;
  /**
   * Starts at 0 rather than null, so getWorkHours returns 0 on a new instance until a value is
   * set.
   */
  private Long workHours = 0L;
  private Long checkinStart;
  private Long checkinEnd;
  private Long checkoutStart;
  private Long checkoutEnd;
  private Long otStart;
  private Long otEnd;
  private Long maxOT;
  private String name;
  private String description;
  private List<TimePeriod> breakTimeList;
  private boolean isDeleted;
  /**
   * Starts at 0 rather than null, like workHours.
   */
  private Long redLine = 0L;
  private boolean redlineEnabled;
  private boolean restrictCheckin;
  private boolean restrictCheckout;
  private boolean restrictOT;
  private boolean limitOT;
  private Long taskId;

  /**
   * A null or negative id marks the default task, so for example -1 counts as default and 0 does
   * not.
   */
  public static boolean isDefaultTask(Long l) {
    return l == null || l < 0;
  }

  @Override
  public boolean equals(Object obj) {
    // Only taskId is compared, so two tasks that both have a null id are equal whatever their
    // other fields. This matches hashCode.
    if (obj instanceof Task) {
      return Objects.equals(((Task)obj).getTaskId(), taskId);
    }
    return false;
  }

  public List<TimePeriod> getBreakTimeList() {
    return breakTimeList;
  }

  public Long getCheckinEnd() {
    return checkinEnd;
  }

  public Long getCheckinStart() {
    return checkinStart;
  }

  public Long getCheckoutEnd() {
    return checkoutEnd;
  }

  public Long getCheckoutStart() {
    // Falls back to the task start when no checkout start is set, so callers always get a value if
    // startTimeSeconds is set.
    return checkoutStart == null ? startTimeSeconds : checkoutStart;
  }

  /**
   * Does not read or change this instance. Both the check-in and checkout windows span the whole
   * task, and the OT window is empty at the end time. For example, start 28800 and end 61200 give
   * workHours 32400.
   */
  public Task getDefaultTask(long start, long end) {
    Task defaultTask = new Task();
    defaultTask.setName("default");
    defaultTask.setDescription("default task");
    defaultTask.setStartTimeSeconds(start);
    defaultTask.setRestrictCheckin(false);
    defaultTask.setEndTimeSeconds(end);
    defaultTask.setCheckinStart(start);
    defaultTask.setCheckinEnd(defaultTask.getEndTimeSeconds());
    defaultTask.setCheckoutStart(defaultTask.getStartTimeSeconds());
    defaultTask.setRestrictCheckout(false);
    defaultTask.setCheckoutEnd(defaultTask.getEndTimeSeconds());
    defaultTask.setWorkHours(end - start);
    defaultTask.setLimitOT(false);
    defaultTask.setRestrictOT(false);
    defaultTask.setMaxOT(0L);
    defaultTask.setOtStart(defaultTask.getEndTimeSeconds());
    defaultTask.setOtEnd(defaultTask.getEndTimeSeconds());
    defaultTask.setBreakTimeList(new ArrayList<>());
    return defaultTask;
  }

  public String getDescription() {
    return description;
  }

  public Long getEndTimeSeconds() {
    return endTimeSeconds;
  }

  public Long getMaxOT() {
    return maxOT;
  }

  public String getName() {
    return name;
  }

  /**
   * @return the OT span in seconds, or -1 if OT is not restricted
   */
  public int getOTSpanTime() {
    // Returns -1 whenever OT is unrestricted or either bound is null, so callers must check for -1
    // before using the span.
    if (restrictOT && otStart != null && otEnd != null) {
      long diff = otEnd - otStart;
      // Equal bounds take the wrap branch and give 86400. For example, otStart 79200 and otEnd
      // 7200 give diff -72000, so the span is 14400.
      if (otStart < otEnd) {
        return (int)diff;
      } else {
        // span wraps past midnight
        return (int)(86400L + diff);
      }
    }
    return -1;
  }

  public Long getOtEnd() {
    return otEnd;
  }

  public Long getOtStart() {
    return otStart;
  }

  @Override
  public Long getPrimaryKey() {
    return taskId;
  }

  public Long getRedLine() {
    return redLine;
  }

  /**
   * @return the spanTime
   */
  public int getSpanTime() {
    // Both times are unboxed here, so a null start or end throws NullPointerException. For
    // example, start 28800 and end 61200 give 32400, and equal times give 86400.
    long diff = endTimeSeconds - startTimeSeconds;
    if (startTimeSeconds < endTimeSeconds) {
      return (int)diff;
    } else {
      // span wraps past midnight
      return (int)(86400L + diff);
    }
  }

  public Long getStartTimeSeconds() {
    return startTimeSeconds;
  }

  public Long getTaskId() {
    return taskId;
  }

  public Long getWorkHours() {
    return workHours;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(taskId);
  }

  public boolean isDeleted() {
    return isDeleted;
  }

  public boolean isLimitOT() {
    return limitOT;
  }

  public boolean isRedlineEnabled() {
    return redlineEnabled;
  }

  public boolean isRestrictCheckin() {
    return restrictCheckin;
  }

  public boolean isRestrictCheckout() {
    return restrictCheckout;
  }

  public boolean isRestrictOT() {
    return restrictOT;
  }

  public void setBreakTimeList(List<TimePeriod> breakTimeList) {
    this.breakTimeList = breakTimeList;
  }

  public void setCheckinEnd(Long checkinEnd) {
    this.checkinEnd = checkinEnd;
  }

  public void setCheckinStart(Long checkinStart) {
    this.checkinStart = checkinStart;
  }

  public void setCheckoutEnd(Long checkoutEnd) {
    this.checkoutEnd = checkoutEnd;
  }

  public void setCheckoutStart(Long checkoutStart) {
    this.checkoutStart = checkoutStart;
  }

  public void setDeleted(boolean isDeleted) {
    this.isDeleted = isDeleted;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setEndTimeSeconds(Long endTimeSeconds) {
    this.endTimeSeconds = endTimeSeconds;
  }

  public void setLimitOT(boolean limitOT) {
    this.limitOT = limitOT;
  }

  public void setMaxOT(Long maxOT) {
    this.maxOT = maxOT;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setOtEnd(Long otEnd) {
    this.otEnd = otEnd;
  }

  public void setOtStart(Long otStart) {
    this.otStart = otStart;
  }

  @Override
  public void setPrimaryKey(Long primaryKey) {
    this.taskId = primaryKey;
  }

  public void setRedLine(Long redLine) {
    this.redLine = redLine;
  }

  public void setRedlineEnabled(boolean redlineEnabled) {
    this.redlineEnabled = redlineEnabled;
  }

  public void setRestrictCheckin(boolean restrictCheckin) {
    this.restrictCheckin = restrictCheckin;
  }

  public void setRestrictCheckout(boolean restrictCheckout) {
    this.restrictCheckout = restrictCheckout;
  }

  public void setRestrictOT(boolean restrictOT) {
    this.restrictOT = restrictOT;
  }

  public void setStartTimeSeconds(Long startTimeSeconds) {
    this.startTimeSeconds = startTimeSeconds;
  }

  public void setTaskId(Long taskId) {
    this.taskId = taskId;
  }

  public void setWorkHours(Long workHours) {
    this.workHours = workHours;
  }

  @Override
  public String toString() {
    // May return null while no name is set.
    return name;
  }

  /**
   * Copies only the schedule settings. taskId, isDeleted, redLine, redlineEnabled and
   * breakTimeList keep their current values.
   */
  public void updateTask(Task task) {
    name = task.getName();
    description = task.getDescription();
    startTimeSeconds = task.getStartTimeSeconds();
    // Each restrict flag is assigned before the ternaries below read it, so the windows follow the
    // source task's flags and not the old ones.
    this.restrictCheckin = task.isRestrictCheckin();
    checkinStart = restrictCheckin ? task.getCheckinStart() : null;
    checkinEnd = restrictCheckin ? task.getCheckinEnd() : null;
    endTimeSeconds = task.getEndTimeSeconds();
    restrictCheckout = task.isRestrictCheckout();
    // The source's getCheckoutStart may return its start time when it has no checkout start of its
    // own, so that value is copied here.
    checkoutStart = restrictCheckout ? task.getCheckoutStart() : null;
    checkoutEnd = restrictCheckout ? task.getCheckoutEnd() : null;
    workHours = task.getWorkHours();
    restrictOT = task.isRestrictOT();
    otStart = restrictOT ? task.getOtStart() : null;
    otEnd = restrictOT ? task.getOtEnd() : null;
    limitOT = task.isLimitOT();
    maxOT = limitOT ? task.getMaxOT() : null;
  }

  /**
   * A named span given by start and end longs, held in a task's break list.
   */
  public static class TimePeriod {
    private long end;
    private String name;
    private long start;

    public long getEnd() {
      return end;
    }

    public String getName() {
      return name;
    }

    public long getStart() {
      return start;
    }

    public void setEnd(long end) {
      this.end = end;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setStart(long start) {
      this.start = start;
    }
  }
}
