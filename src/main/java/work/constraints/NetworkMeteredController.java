package work.constraints;

import android.content.Context;
import android.os.Build;

import network.NetworkState;

import trackers.ConstraintTrackers;

import model.WorkSpec;

import tracking.TrackingConfig;

import work.Logger2;
import work.NetworkType;

public class NetworkMeteredController extends ConstraintController<NetworkState> 
{

	private static final String TAG = Logger2.createTag("NetworkMeteredCtrlr");

	public NetworkMeteredController(final Context context, final TrackingConfig trackingConfig) 
	{
		super(ConstraintTrackers.getInstance(context, trackingConfig).getNetworkStateTracker());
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

	boolean isNotMetered(final NetworkState value) 
	{
		// Below API 26 metered state is not checked, so any connected network satisfies the
		// constraint.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 
		{
			Logger2.get().debug(TAG, "Metered network constraint is not supported before API 26, only checking for connected state.");
			return !value.isConnected();
		}
		// Constrained while disconnected, or connected to a network that is not metered.
		return !value.isConnected() || !value.isMetered();
	}
}
