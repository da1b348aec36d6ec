/*
 * Applies to work whose constraints require the battery not to be low, reading the battery-not-low
 * tracker passed to the base class; it reports a constraint whenever the tracked value is false.
 */
package work.constraints;

import android.content.Context;

import androidx.work.impl.constraints.trackers.Trackers;

import androidx.work.impl.model.WorkSpec;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

public class BatteryNotLowController extends ConstraintController<Boolean> 
{

	public BatteryNotLowController(final Context context, final TaskExecutor taskExecutor) 
	{
		super(Trackers.getInstance(context, taskExecutor).getBatteryNotLowTracker());
	}

	@Override
	boolean isConstrainedWorkSpec(final WorkSpec workSpec) 
	{
		return workSpec.constraints.requiresBatteryNotLow();
	}

	@Override
	boolean isConstrained(final Boolean value) 
	{
		return isLow(value);
	}

	/**
	 * The value must be non-null, since negating it unboxes the Boolean.
	 */
	boolean isLow(final Boolean notLow) 
	{
		return !notLow;
	}
}
