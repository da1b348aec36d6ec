/*
 * Applies to work that requires a connected network, reading the shared network-state tracker;
 * isConstrained returns true while the current network does not meet that requirement.
 */
package work.constraints;

import android.content.Context;
import android.os.Build;

import androidx.work.impl.constraints.NetworkState;

import androidx.work.impl.constraints.trackers.Trackers;

import androidx.work.impl.model.WorkSpec;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import androidx.work.NetworkType;

public class NetworkConnectedController extends ConstraintController<NetworkState> 
{

	public NetworkConnectedController(final Context context, final TaskExecutor taskExecutor) 
	{
		super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
	}

	@Override
	boolean isConstrainedWorkSpec(final WorkSpec workSpec) 
	{
		return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
	}

	@Override
	boolean isConstrained(final NetworkState value) 
	{
		return isNotConnected(value);
	}

	/**
	 * From API 26 the network must also be validated, so a connected but unvalidated network still
	 * counts as constrained; earlier versions check connection only.
	 */
	boolean isNotConnected(final NetworkState value) 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return !value.isConnected() || !value.isValidated();
		return !value.isConnected();
	}
}
