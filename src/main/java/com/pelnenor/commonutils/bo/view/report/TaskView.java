/*
 * Copies a Task into a JSON-friendly form and back. The Task constructor and getTask apply the
 * same rule in both directions: each window's start and end are kept only when its restrict flag
 * is set, and maxOT only when limitOT is set, so disabled windows come out null. The break time
 * list passes through as the same reference, and neither path reads or writes the redline fields.
 */
package com.pelnenor.commonutils.bo.view.report;

import com.pelnenor.commonutils.bo.Task;

import java.util.List;

public class TaskView {


	private String name;
	private String description;
	private Long startTimeSeconds;
	private boolean restrictCheckin;
	private Long checkinStart;
	private Long checkinEnd;
	private Long endTimeSeconds;
	private boolean restrictCheckout;
	private Long checkoutStart;
	private Long checkoutEnd;
	private Long workHours;
	private boolean restrictOT;
	private Long otStart;
	private Long otEnd;
	private boolean limitOT;
	private Long maxOT;
	private boolean isDeleted;
	private List<Task.TimePeriod> breakTimeList;
	/**
	 * These default to false and 0; neither constructor nor getTask touches them.
	 */
	private boolean redlineEnabled = false;
	private Long redLine = 0l;

	public TaskView() {
	}

	/**
	 * Example: a task with restrictCheckin false but a checkin window of 3600 to 7200 gives null
	 * checkinStart and checkinEnd here, even though the task holds values. A null task throws
	 * NullPointerException.
	 */
	public TaskView(Task task) {
		this.name = task.getName();
		this.description = task.getDescription();
		this.startTimeSeconds = task.getStartTimeSeconds();
		// Each flag is assigned before the lines that test it, so the window fields below read the
		// flag just copied; reordering them would test the default false.
		restrictCheckin = task.isRestrictCheckin();
		checkinStart = restrictCheckin ? task.getCheckinStart() : null;
		checkinEnd = restrictCheckin ? task.getCheckinEnd() : null;
		endTimeSeconds = task.getEndTimeSeconds();
		restrictCheckout = task.isRestrictCheckout();
		checkoutStart = restrictCheckout ? task.getCheckoutStart() : null;
		checkoutEnd = restrictCheckout ? task.getCheckoutEnd() : null;
		workHours = task.getWorkHours();
		restrictOT = task.isRestrictOT();
		otStart = restrictOT ? task.getOtStart() : null;
		otEnd = restrictOT ? task.getOtEnd() : null;
		limitOT = task.isLimitOT();
		// maxOT follows limitOT, not restrictOT, so OT limits and OT windows are kept or dropped
		// independently.
		maxOT = limitOT ? task.getMaxOT() : null;
		isDeleted = task.isDeleted();
		// The task's list reference is kept, not copied, so changes to it show in both objects.
		breakTimeList = task.getBreakTimeList();
	}

	public List<Task.TimePeriod> getBreakTimeList() {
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
		return checkoutStart;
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

	public Long getOtEnd() {
		return otEnd;
	}

	public Long getOtStart() {
		return otStart;
	}

	public Long getRedLine() {
		return redLine;
	}

	public Long getStartTimeSeconds() {
		return startTimeSeconds;
	}

	/**
	 * Builds a new Task on each call. The restrict checks repeat the constructor's, so when a flag
	 * is false any window values held here are dropped and the Task gets nulls.
	 */
	public Task getTask() {
		Task task = new Task();
		task.setName(name);
		task.setDescription(description);
		task.setStartTimeSeconds(startTimeSeconds);
		task.setRestrictCheckin(restrictCheckin);
		task.setCheckinStart(restrictCheckin ? checkinStart : null);
		task.setCheckinEnd(restrictCheckin ? checkinEnd : null);
		task.setEndTimeSeconds(endTimeSeconds);
		task.setRestrictCheckout(restrictCheckout);
		task.setCheckoutStart(restrictCheckout ? checkoutStart : null);
		task.setCheckoutEnd(restrictCheckout ? checkoutEnd : null);
		task.setWorkHours(workHours);
		task.setRestrictOT(restrictOT);
		task.setOtStart(restrictOT ? otStart : null);
		task.setOtEnd(restrictOT ? otEnd : null);
		task.setLimitOT(limitOT);
		task.setMaxOT(limitOT ? maxOT : null);
		task.setDeleted(isDeleted);
		// Hands the same list reference to the new Task, so the TaskView and the Task share it.
		task.setBreakTimeList(breakTimeList);
		return task;
	}

	public Long getWorkHours() {
		return workHours;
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

}
