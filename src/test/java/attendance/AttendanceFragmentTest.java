/*
 * Robolectric tests of the attendance screen against a local StandardServer. setUp resets the
 * device settings, starts a server with user ann, registers the device to it, sets the app flags,
 * grants the permissions and clears the last event report. Each test starts MainActivity, waits
 * for AttendanceFragment and passes a blank 64x64 bitmap in as a face capture. It then runs the
 * main looper until an event report, a toast or a dialog shows the outcome. Restricted locations
 * are added before the screen is shown.
 */
package attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.dialog.LocationByPassDialog;
import com.pelnenor.commonutils.store.TempEventStore;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.ui.MainActivity;
import com.pelnenor.registrationutils.version4.network.util.V4DeviceControllerUtil;
import com.pelnenor.registrationutils.version4.util.V4SettingsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standardserver.StandardServer;

/** The personal attendance screen of a device registered to a standard server. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceFragmentTest {

    private StandardServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceSettings.reset(context);
        server = StandardServer.start(0);
        server.addUser("ann", "secret", "Ann", "Perera");
        V4SettingsUtil.initialize(context);
        // Concatenating with "" turns a null ANDROID_ID into the text "null", so the device code
        // is never null.
        String deviceCode = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Registers this device with the test server under ann's login before any screen starts,
        // so MainActivity finds a registered device.
        new V4DeviceControllerUtil(context, server.url(), deviceCode, "ann", "secret")
                .RegisterDevice(null, "ann", "secret", null, "phone");
        AppSettings.setRegistrationMode(context, true);
        AppSettings.defaultDBPasswordAccepted(context, true);
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        // eventReport is static and outlives a test, so it is cleared here; otherwise a report
        // from an earlier test could satisfy this test's wait.
        TempEventStore.eventReport = null;
    }

    /** Runs the main looper until the condition holds, so that background tasks can post their results. */
    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before each 20 ms pause and the deadline only after a failed
        // check, so a condition that already holds returns true at once; each round idles the main
        // looper so posted results can run.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** Starts the app and waits until the attendance screen has loaded the user's data. */
    private AttendanceFragment showAttendanceScreen() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Up to 30 s for MAIN_FRAGMENT to become an AttendanceFragment.
        assertTrue(waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT") instanceof AttendanceFragment, 30_000));
        // A condition that never holds always times out, so this runs the looper for 2 s to let
        // the screen finish loading; the false result is ignored.
        waitFor(() -> false, 2_000);
        return (AttendanceFragment) controller.get().getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT");
    }

    @After
    public void tearDown() {
        // controller is null when a test has already destroyed the activity itself, so it is not
        // destroyed twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Each test gets its own server, started in setUp and stopped here.
        server.stop();
    }

    @Test
    public void faceCaptureChecksTheUserIn() throws Exception {
        AttendanceFragment fragment = showAttendanceScreen();
        MainActivity activity = controller.get();

        // With no restricted location for ann, the capture needs no location and should be sent as
        // an event.
        fragment.onFaceCaptureCompleted(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));

        assertTrue(waitFor(() -> TempEventStore.eventReport != null, 20_000));
        // On this fresh server ann has no earlier event, so the capture is expected to be a
        // check-in and the status text to say so.
        assertEquals(EventType.CHECKIN, TempEventStore.eventReport.getEventLog().getEventType());
        assertEquals(activity.getString(R.string.status_checked_in), ((TextView) activity.findViewById(R.id.text_person_status)).getText().toString());
    }

    @Test
    public void captureWithNoLocationIsRefusedWhereTheUserIsRestricted() throws Exception {
        // A 200 radius area with bypass not allowed; the test feeds no location fix, so the
        // capture has no location to check.
        server.addRestrictedLocation("ann", 6.9271, 79.8612, 200, false);
        AttendanceFragment fragment = showAttendanceScreen();
        MainActivity activity = controller.get();

        fragment.onFaceCaptureCompleted(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));

        String refused = activity.getString(R.string.msg_user_device_is_blocked);
        // The refusal toast is awaited first; the no-location toast must also have been shown, and
        // no event may have been recorded.
        assertTrue(waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 30_000));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.location_not_available_check_settings)));
        assertEquals(null, TempEventStore.eventReport);
    }

    @Test
    public void captureWithNoLocationIsSentWithABypassComment() throws Exception {
        // Bypass is allowed, so a missing location should lead to a comment dialog rather than a
        // refusal.
        server.addRestrictedLocation("ann", 6.9271, 79.8612, 200, true);
        AttendanceFragment fragment = showAttendanceScreen();

        fragment.onFaceCaptureCompleted(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));

        assertTrue(waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag(LocationByPassDialog.TAG) != null, 30_000));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag(LocationByPassDialog.TAG)).getDialog();
        ((EditText) dialog.findViewById(com.pelnenor.commonutils.R.id.edtComment)).setText("visiting a client");
        // Confirming with a comment should send the capture anyway, recorded as a check-in.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> TempEventStore.eventReport != null, 20_000));
        assertEquals(EventType.CHECKIN, TempEventStore.eventReport.getEventLog().getEventType());
    }

    @Test
    public void leavingTheScreenWhileWaitingForALocationClosesTheWait() throws Exception {
        server.addRestrictedLocation("ann", 6.9271, 79.8612, 200, false);
        AttendanceFragment fragment = showAttendanceScreen();

        fragment.onFaceCaptureCompleted(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        // The waiting dialog is taken straight after the capture, before the looper is idled,
        // while it is still waiting for a location.
        android.app.Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        // Destroying the activity must dismiss the waiting dialog; controller is set to null so
        // tearDown does not destroy it again.
        controller.pause().stop().destroy();
        controller = null;

        assertFalse(waiting.isShowing());
    }

    @Test
    public void closingTheLocationAccuracyDialogRestartsCapture() throws Exception {
        server.addRestrictedLocation("ann", 6.9271, 79.8612, 200, false);
        AttendanceFragment fragment = showAttendanceScreen();
        // Fine location is denied only after the screen has loaded, so the capture leads to the
        // location accuracy dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // as a tap on the capture button leaves it
        android.view.View capture = controller.get().findViewById(R.id.btn_capture);
        // Disabled by hand to mirror the state a tap leaves it in, so the test can see the button
        // enabled again.
        capture.setEnabled(false);

        fragment.onFaceCaptureCompleted(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        assertTrue(waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag(com.pelnenor.commonutils.dialog.LocationAccuracyDialog.TAG) != null, 5_000));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag(com.pelnenor.commonutils.dialog.LocationAccuracyDialog.TAG)).getDialog();
        // Closing the dialog with its negative button should re-enable the capture button within 5
        // s.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertTrue(waitFor(capture::isEnabled, 5_000));
    }
}
