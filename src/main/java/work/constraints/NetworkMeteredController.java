/*
 * Applies to work that requires a metered network, reading the shared network-state tracker;
 * isConstrained returns true when the current network does not satisfy that requirement.
 */
package work.constraints;

import android.content.Context;
import android.os.Build;

import androidx.work.impl.constraints.NetworkState;

import androidx.work.impl.constraints.trackers.Trackers;

import androidx.work.impl.model.WorkSpec;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import androidx.work.Logger;
import androidx.work.NetworkType;

public class NetworkMeteredController extends ConstraintController<NetworkState> 
{

	/**
	 * Prefixed logger tag for the debug message on versions before API 26.
	 */
	private static final String TAG = Logger.tagWithPrefix("NetworkMeteredCtrlr");

	public NetworkMeteredController(final Context context, final TaskExecutor taskExecutor) 
	{
		super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
	}

	@Override
	boolean isConstrainedWorkSpec(final WorkSpec workSpec) 
	{
		return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
	}

	@Override
	boolean isConstrained(final NetworkState value) 
	{
		return isNotMetered(value);
	}

	/**
	 * Before API 26 metered state is not checked and any connected network passes, with a debug
	 * log on each call; from 26 the network must be both connected and metered.
	 */
	boolean isNotMetered(final NetworkState value) 
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 
		{
			Logger.get().debug(TAG, "Metered network constraint is not supported before API 26, only checking for connected state.");
			return !value.isConnected();
		}
		return !value.isConnected() || !value.isMetered();
	}
}
