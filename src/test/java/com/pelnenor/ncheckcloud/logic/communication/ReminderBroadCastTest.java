/*
 * Checks the shift-end reminder. NotificationUtil is given a check-in for a personally registered
 * device, and the test inspects the alarm it schedules. The test then fires that alarm through
 * Robolectric's shadows, expects notification 200 leading back to MainActivity, and finally checks
 * that a check-out leaves no alarm scheduled. Device settings are reset and a device with an
 * assigned user is registered first, because the reminder is tied to that device state.
 */
package com.pelnenor.ncheckcloud.logic.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.bo.Device;
import com.pelnenor.commonutils.bo.DeviceView;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.Eventlog;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.commonutils.bo.view.EventlogView;
import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.ncheckcloud.BuildConfig;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.ui.MainActivity;
import com.pelnenor.ncheckcloud.util.NotificationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ReminderBroadCastTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a minimal event that carries only a type, the shift start and an 8-hour shift span
     * (28800 s). The reminder time is derived from these fields.
     */
    private static EventlogView event(EventType type, Date shiftStart) {
        Eventlog eventlog = new Eventlog();
        eventlog.setEventType(type);
        eventlog.setShiftStart(shiftStart);
        eventlog.setShiftSpanSeconds(8 * 3600L);
        return new EventlogView(eventlog, null);
    }

    @Test
    public void aCheckInSetsTheShiftEndReminderAndACheckOutCancelsIt() throws Exception {
        AppStorageUtil.initialize(context, "NCheck5");
        DeviceSettings.reset(context);
        DeviceSettings.initialize(context, Application.valueOf(BuildConfig.APP_TYPE), BuildConfig.VERSION_NAME, null, new IdDataSubType[]{});
        DeviceView personal = new DeviceView();
        personal.setDevice(new Device());
        personal.getDevice().setDeviceId(1L);
        personal.getDevice().setAssignedUser(new Person());
        personal.getDevice().setPeripherals(new ArrayList<>());
        DeviceSettings.registerDevice(personal);
        // The shift began an hour ago, so the reminder time still lies in the future.
        Date shiftStart = new Date(System.currentTimeMillis() - 3600_000L);

        NotificationUtil.checkAndUpdate(context, event(EventType.CHECKIN, shiftStart), true);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The trigger is 120 s before the shift ends: 28800 − 120 = 28680 s after the shift start.
        assertEquals(shiftStart.getTime() + (8 * 3600 - 120) * 1000L, alarm.getTriggerAtMs());
        // Sending the alarm's PendingIntent delivers the broadcast. Idling the main looper then
        // lets the receiver post its notification before the notification is looked up.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(200);
        assertEquals(context.getString(R.string.checkout_notification_title), shadowOf(notification).getContentTitle().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        NotificationUtil.checkAndUpdate(context, event(EventType.CHECKOUT, shiftStart), true);
        // A check-out must cancel the pending reminder, which leaves no scheduled alarm.
        assertNull(alarms.getNextScheduledAlarm());
    }
}
