package work.constraints;

import android.content.Context;
import android.os.Build;

import network.NetworkState;

import trackers.ConstraintTrackers;

import model.WorkSpec;

import tracking.TrackingConfig;

import work.NetworkType;

public class NetworkConnectedController extends ConstraintController<NetworkState> 
{

	public NetworkConnectedController(final Context context, final TrackingConfig trackingConfig) 
	{
		super(ConstraintTrackers.getInstance(context, trackingConfig).getNetworkStateTracker());
	}

	@Override
	boolean isConstrainedWorkSpec(final WorkSpec workSpec) 
	{
		// Only CONNECTED matches; METERED, UNMETERED and NOT_ROAMING are matched by sibling
		// controllers.
		return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
	}

	@Override
	boolean isConstrained(final NetworkState value) 
	{
		return isNotConnected(value);
	}

	boolean isNotConnected(final NetworkState value) 
	{
		// From API 26 the network must also be validated; older levels check connection only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return !value.isConnected() || !value.isValidated();
		return !value.isConnected();
	}
}
