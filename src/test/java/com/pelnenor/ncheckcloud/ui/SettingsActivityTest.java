/*
 * Exercises SettingsActivity's first preference header: each test opens it with onHeaderClick,
 * idles the main looper so the fragment is attached, then works on that PreferenceFragment. The
 * first test changes the capture quality and checks its summary, the value AppSettings returns and
 * two preferences absent from this flavour. The second enables a fixed orientation, chooses "90",
 * and checks the orientation that MainActivity and EventActivity request, before and after the
 * switch is turned off. The helper at the end starts and destroys each screen it checks, so no
 * tearDown is needed for those screens.
 */
package com.pelnenor.ncheckcloud.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.ncheckcloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theGeneralScreenStoresTheCaptureQualityWhereTheCaptureReadsIt() {
        // setup() takes the settings screen through create, start and resume so its header list is
        // built.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.onHeaderClick((PreferenceActivity.Header) activity.getListAdapter().getItem(0), 0);
        // The fragment transaction started by the header click runs only when the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The header's preference fragment is the first fragment in the manager once the
        // transaction has run.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        ListPreference quality = (ListPreference) fragment.findPreference(context.getString(R.string.capture_quality_key));
        // setValue does not call the change listener, so the listener is invoked directly, as a
        // user's choice would, and must accept the value.
        assertTrue(quality.getOnPreferenceChangeListener().onPreferenceChange(quality, "70"));
        quality.setValue("70");

        // The summary shows the entry label for "70", not the raw value.
        assertEquals("Medium", quality.getSummary().toString());
        // The chosen value is readable through AppSettings, the accessor the test name ties to the
        // capture.
        assertEquals(70, AppSettings.getCompressQuality(context));
        // this flavour keeps neither the check-out reminder switch nor the predefined location
        assertNull(fragment.findPreference(context.getString(R.string.checkout_notification)));
        assertNull(fragment.findPreference(context.getString(R.string.predefined_location_key)));
    }

    @Test
    public void theChosenOrientationIsRequestedByTheMainAndSecondaryScreens() {
        // Resets DeviceSettings so orientation state from earlier tests does not carry over.
        DeviceSettings.reset(context);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.onHeaderClick((PreferenceActivity.Header) activity.getListAdapter().getItem(0), 0);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        TwoStatePreference fixed = (TwoStatePreference) fragment.findPreference(context.getString(R.string.app_orientation_enable_key));
        fixed.setChecked(true);
        ((ListPreference) fragment.findPreference(context.getString(R.string.app_orientation_key))).setValue("90");

        // With the switch on and "90" chosen, the main screen requests landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, requestedOrientation(MainActivity.class));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, requestedOrientation(EventActivity.class));
        fixed.setChecked(false);
        // With the switch off, the screen falls back to the sensor-driven orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, requestedOrientation(EventActivity.class));
    }

    /** Starts the screen, then stops it, since a started screen stays subscribed to the EventBus. */
    private static int requestedOrientation(Class<? extends Activity> screen) {
        // setup() runs the screen through resume, so any orientation it requests during start-up
        // is in effect before it is read.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        int orientation = controller.get().getRequestedOrientation();
        controller.pause().stop().destroy();
        return orientation;
    }
}
