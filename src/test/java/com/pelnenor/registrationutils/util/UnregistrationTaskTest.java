/*
 * Runs UnregistrationTask from a Robolectric activity against an in-process cloud server and
 * records what it reports. The task reports through a callback that appends its status to the
 * completed list. Because that happens later, the tests poll with waitFor, which idles the main
 * looper so that posted work and dialogs get to run. One test unregisters a device the server
 * knows and expects true, after which the server no longer knows the device. The other stores a
 * device locally with credentials the server never issued, expects a confirmation dialog naming
 * the failure, and expects true once its positive button is pressed.
 */
package com.pelnenor.registrationutils.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.bo.DeviceView;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.PeripheralConfiguration;
import com.pelnenor.commonutils.store.TokenStore;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.SSLUtil;
import com.pelnenor.ncheckcloud.BuildConfig;
import com.pelnenor.registrationutils.R;
import com.pelnenor.registrationutils.network.DeviceControllerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class UnregistrationTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds one entry per callback, in the order they arrive; the tests read only the first.
     */
    private final List<Boolean> completed = new ArrayList<>();
    private CloudServer cloud;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        com.pelnenor.commonutils.util.AppStorageUtil.initialize(context, "NCheck5");
        DeviceSettings.initialize(context, Application.valueOf(BuildConfig.APP_TYPE), BuildConfig.VERSION_NAME,
                PeripheralConfiguration.AuthenticationMode.IDENTIFICATION, new IdDataSubType[]{});
        // setup() drives the activity through its lifecycle so it can host the dialog that the
        // failure path shows.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private void unregister() throws Exception {
        new UnregistrationTask(activity, cloud.url(), null, null, false,
                (status, error, forceClosed) -> completed.add(status)).execute();
    }

    @Test
    public void registeredDeviceIsUnregistered() throws Exception {
        cloud.addRegistrationToken("TOKEN-1");
        DeviceControllerUtil.registerDevice(context, cloud.url(), "TOKEN-1",
                DeviceSettings.getNewDevice(BuildConfig.VERSION_NAME, Application.valueOf(BuildConfig.APP_TYPE), new IdDataSubType[]{}), null, null);
        TokenStore.initialize(cloud.url(), AppSettings.getDeviceUserName(context), AppSettings.getDevicePassword(context),
                SSLUtil.getSslForTrustedSites(false, null, null));
        unregister();
        // The status is read only after waitFor has seen at least one callback, so
        // completed.get(0) cannot be out of range.
        assertTrue(waitFor(() -> !completed.isEmpty()));
        assertEquals(true, completed.get(0));
        // the server no longer knows the device
        assertEquals(NCheckResponseStatus.DEVICE_NOT_REGISTERED, DeviceControllerUtil.unRegisterUserDevice(cloud.url(), null, null).getStatusCode());
    }

    @Test
    public void failedUnregistrationAsksToUnregisterAnyway() throws Exception {
        // registered here, unknown to the server
        DeviceView deviceView = new DeviceView();
        deviceView.setDevice(DeviceSettings.getNewDevice(BuildConfig.VERSION_NAME, Application.valueOf(BuildConfig.APP_TYPE), new IdDataSubType[]{}));
        // The device gets id 5 and is registered only in local settings. No token was added to the
        // server, so the server has no record of it.
        deviceView.getDevice().setDeviceId(5L);
        deviceView.setDeviceSettings(new ArrayList<>());
        DeviceSettings.registerDevice(deviceView);
        // The connection points at the live server but uses credentials it rejects, which makes
        // the unregister request fail and leads to the dialog.
        AppSettings.updateConnectionParameters(context, cloud.host(), "device5", "wrong");
        TokenStore.initialize(cloud.url(), "device5", "wrong", SSLUtil.getSslForTrustedSites(false, null, null));
        unregister();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected message is the confirmation text formatted with the device_not_registered
        // string, so the assertion also checks which failure reason the dialog shows.
        assertEquals(context.getString(R.string.confirmation_unregister_desc, context.getString(R.string.device_not_registered)),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the button handler and the callback it leads to run before
        // completed is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, completed.get(0));
    }

    /**
     * Polls the condition every 20 ms for up to 20 000 ms. It returns false on timeout instead of
     * throwing, so the caller's assertTrue reports the failure.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each pass drains the main looper so callbacks or dialogs posted there can run and
            // change the condition.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}
