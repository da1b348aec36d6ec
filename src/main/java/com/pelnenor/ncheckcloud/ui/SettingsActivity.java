package com.pelnenor.ncheckcloud.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import androidx.biometric.BiometricManager;

import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.dialog.PredefinedLocationDialogPreference;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.ncheckcloud.BuildConfig;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.util.NotificationUtil;

import java.util.List;

/**
 * Setting Activity
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

	private static final String IS_MULTIFACE_ENABLED = "MULTI_FACE";
	/**
	 * This field is static, so it holds the result from the last created instance. It is true
	 * until the first check runs.
	 */
	private static boolean isFingerPrintScannerAvailable = true;

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) -> updatePreferenceSummary(preference, value);

	/**
	 * Sets the summary to the list entry label for list preferences, or to the plain string for
	 * other types. A value missing from a list's values clears the summary. The value must not be
	 * null, and the change is always accepted.
	 */
	private static boolean updatePreferenceSummary(Preference preference, Object value) {
		String stringValue = value.toString();

		if (preference instanceof ListPreference) {
			// For list preferences, look up the correct display value in
			// the preference's 'entries' list.
			ListPreference listPreference = (ListPreference) preference;
			int index = listPreference.findIndexOfValue(stringValue);

			// Set the summary to reflect the new value.
			preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
		} else {
			// For all other preferences, set the summary to the value's
			// simple string representation.
			preference.setSummary(stringValue);
		}
		return true;
	}

	/**
	 * Fills the summary once from the stored value. Use it only for string-backed preferences,
	 * because getString throws ClassCastException for other types. A missing key gives an empty
	 * string.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener
				.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFingerPrintScannerAvailable = fingerPrintHardwareAvailable();
	}

	/**
	 * Check whether fingerprint scanner available in mobile or not
	 * 
	 * @return true or false
	 */
	private boolean fingerPrintHardwareAvailable() {
		// Only missing hardware counts as unavailable. Other results, such as nothing enrolled,
		// still count as available.
		return BiometricManager.from(this).canAuthenticate() != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
	}

	/**
	 * Uses the multi-pane layout on extra-large screens.
	 */
	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		// Compares the masked size class, so the extra-large class and any larger one both count.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	/**
	 * This method stops fragment injection in malicious applications.
	 * Make sure to deny any unknown fragments here.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only these two fragment classes can be loaded from the headers. A new preference
		// fragment must be added here.
		return PreferenceFragment.class.getName().equals(fragmentName) || GeneralPreferenceFragment.class.getName().equals(fragmentName);
	}

	/**
	 * This fragment shows general preferences only.
	 */
	public static class GeneralPreferenceFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			PreferenceGroup screen = getPreferenceScreen();
			setHasOptionsMenu(true);
			// Bind the summary of the list preference to its value.

			bindPreferenceSummaryToValue(findPreference(getString(R.string.capture_quality_key)));

			SwitchPreference notificationPreference = (SwitchPreference) findPreference(getString(R.string.checkout_notification));
			PredefinedLocationDialogPreference predefinedLocation = (PredefinedLocationDialogPreference) findPreference(getString(R.string.predefined_location_key));
			if (BuildConfig.APP_TYPE.equals(Application.BIO_ATTENDANCE.name())) {
				if (DeviceSettings.isPersonalRegistration()) {
					notificationPreference.setOnPreferenceChangeListener((preference, newValue) -> {
						// newValue is the switch's new Boolean, so this passes true when the
						// switch is turned on.
						NotificationUtil.reScheduleNotification(getActivity(), newValue.equals(true));
						return true;
					});
				} else {
					// in bio attendance flavour, we don't need this preference to be shown
					screen.removePreference(notificationPreference);
				}
			} else if (BuildConfig.APP_TYPE.equals(Application.VISITOR_CONTROL_LITE.name())) {
				screen.removePreference(notificationPreference);
				screen.removePreference(predefinedLocation);
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			int id = item.getItemId();
			if (id == android.R.id.home) {
				// Up opens SettingsActivity again with a new Intent instead of the default
				// handling.
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
}
