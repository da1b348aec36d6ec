/*
 * Chooses and keeps one process-wide location manager: the Play services implementation when
 * LocationUtil reports Google Play services available for the activity, otherwise the native one.
 * Each gets a callback that runs the caller's UI update whenever a location update arrives.
 * getLocationManager returns null until initialize has run, and a later initialize replaces the
 * manager held.
 */
package com.pelnenor.commonutils.service;

import android.app.Activity;

import com.pelnenor.commonutils.util.LocationUtil;
import com.pelnenor.commonutils.util.location.LocationManager;
import com.pelnenor.commonutils.util.location.NativeLocationManagerImpl;
import com.pelnenor.commonutils.util.location.PlayServiceLocationManagerImpl;

public class LocationService {

	private static LocationManager locationManager;

	public static LocationManager getLocationManager() {
		return locationManager;
	}

	public static void initialize(final Activity mainActivity, final Runnable updateLocationUI) {
		if (LocationUtil.isGooglePlayServicesAvailable(mainActivity)) {
			locationManager = new PlayServiceLocationManagerImpl(mainActivity, new LocationManager.LocationManagerCallBack() {

				@Override
				public void locationUpdateReceived() {
					updateLocationUI.run();
				}
			});
		} else {
			locationManager = new NativeLocationManagerImpl(mainActivity, new LocationManager.LocationManagerCallBack() {

				@Override
				public void locationUpdateReceived() {
					updateLocationUI.run();
				}

			});
		}
	}
}
