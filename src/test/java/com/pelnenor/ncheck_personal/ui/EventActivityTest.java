/*
 * Drives EventActivity against a local StandardServer. setUp adds a user, registers this device
 * for them with V4DeviceControllerUtil, and makes two face verifications through
 * UserServiceClient. The test then waits for the activity's list to fill and checks the two rows.
 */
package com.pelnenor.ncheck_personal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.registrationutils.version4.network.util.V4DeviceControllerUtil;
import com.pelnenor.registrationutils.version4.util.V4SettingsUtil;

import ncheck.user.UserServiceClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standardserver.StandardServer;

/** The personal event list shows the day's events from the standard server. */
@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

    private static final byte[] FACE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private StandardServer server;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppStorageUtil.initialize(context, "data");
        V4SettingsUtil.initialize(context);
        server = StandardServer.start(0);
        server.addUser("ann", "secret", "Ann", "Perera");
        // Concatenating with an empty string turns a null ANDROID_ID into the text null instead of
        // passing null on.
        String deviceCode = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        new V4DeviceControllerUtil(context, server.url(), deviceCode, "ann", "secret")
                .RegisterDevice("personal", "ann", "secret", null, "phone");
        UserServiceClient client = new UserServiceClient(context, deviceCode);
        // Two verifications in a row; the list later shows them as a check-in followed by a
        // check-out.
        client.verifyUser(FACE, FACE, 79.8612, 6.9271, "Colombo", null, 0);
        client.verifyUser(FACE, FACE, 79.8612, 6.9271, "Colombo", null, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void todaysEventsAreListedWithTheirTime() throws Exception {
        EventActivity activity = Robolectric.buildActivity(EventActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // Polls for up to ten seconds, idling the main looper every 20 ms so that posted results
        // reach the adapter, until it holds two items.
        for (long end = System.currentTimeMillis() + 10000; list.getAdapter().getItemCount() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A RecyclerView creates child views only after measure and layout, so without these calls
        // getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals(activity.getString(R.string.Check_in), ((TextView) first.findViewById(R.id.txt_event)).getText().toString());
        // The time column shows hours, minutes and seconds, two digits each.
        assertTrue(((TextView) first.findViewById(R.id.txt_time)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(activity.getString(R.string.Check_out), ((TextView) list.getChildAt(1).findViewById(R.id.txt_event)).getText().toString());
    }
}
