/*
 * Applies to work that requires a non-roaming network, reading the shared network-state tracker;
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

public class NetworkNotRoamingController extends ConstraintController<NetworkState> 
{

	/**
	 * Prefixed logger tag for the debug message on versions before API 24.
	 */
	private static final String TAG = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");

	public NetworkNotRoamingController(final Context context, final TaskExecutor taskExecutor) 
	{
		super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
	}

	@Override
	boolean isConstrainedWorkSpec(final WorkSpec workSpec) 
	{
		return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
	}

	@Override
	boolean isConstrained(final NetworkState value) 
	{
		return isRoaming(value);
	}

	/**
	 * Before API 24 roaming is not checked and any connected network passes, with a debug log on
	 * each call; from 24 the network must be connected and not roaming.
	 */
	boolean isRoaming(final NetworkState value) 
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) 
		{
			Logger.get().debug(TAG, "Not-roaming network constraint is not supported before API 24, only checking for connected state.");
			return !value.isConnected();
		}
		return !value.isConnected() || !value.isNotRoaming();
	}
}
