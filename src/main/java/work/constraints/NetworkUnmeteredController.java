/*
 * Applies to work that requires an unmetered network, and from API 30 also to work asking for a
 * temporarily unmetered one, reading the shared network-state tracker.
 */
package work.constraints;

import android.content.Context;
import android.os.Build;

import androidx.work.impl.constraints.NetworkState;

import androidx.work.impl.constraints.trackers.Trackers;

import androidx.work.impl.model.WorkSpec;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import androidx.work.NetworkType;

public class NetworkUnmeteredController extends ConstraintController<NetworkState> 
{

	public NetworkUnmeteredController(final Context context, final TaskExecutor taskExecutor) 
	{
		super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
	}

	/**
	 * Below API 30 a TEMPORARILY_UNMETERED request is not matched here.
	 */
	@Override
	boolean isConstrainedWorkSpec(final WorkSpec workSpec) 
	{
		return workSpec.constraints.getRequiredNetworkType() == NetworkType.UNMETERED
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				&& workSpec.constraints.getRequiredNetworkType() == NetworkType.TEMPORARILY_UNMETERED);
	}

	@Override
	boolean isConstrained(final NetworkState value) 
	{
		return isNotUnmetered(value);
	}

	/**
	 * Constrained when disconnected or metered; unlike the metered and roaming checks there is no
	 * API-level fallback.
	 */
	boolean isNotUnmetered(final NetworkState value) 
	{
		return !value.isConnected() || value.isMetered();
	}
}
