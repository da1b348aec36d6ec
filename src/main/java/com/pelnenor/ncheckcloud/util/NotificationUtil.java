/*
 * Schedules one reminder alarm shortly before a checked-in shift ends, and only when the device
 * uses personal registration. checkAndUpdate stores the latest event in DeviceSettings and then
 * calls reScheduleNotification. That method reads the event back, cancels any pending alarm and,
 * for a CHECKIN event, calls sendNotification to set a new one. Scheduling and cancelling both
 * build the same broadcast PendingIntent for ReminderBroadCast with request code 0, so a cancel
 * matches the alarm set earlier.
 */
package com.pelnenor.ncheckcloud.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.view.EventlogView;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.ncheckcloud.logic.communication.ReminderBroadCast;

import java.util.Date;

public class NotificationUtil {

    private static final String LOG_TAG = NotificationUtil.class.getSimpleName();

    /**
     * Lead time before the shift ends, in seconds (120, so two minutes).
     */
    private static final int NOTIFICATION_POPUP_DELAY_SECONDS = 2 * 60;

    /**
     * Update the last event handled information and reschedule the reminder.
     */
    public static void checkAndUpdate(Context context, EventlogView eventlogView, boolean showNotification) {
        if (DeviceSettings.isPersonalRegistration()) {
            // The event is stored before rescheduling because reScheduleNotification reads it back
            // from DeviceSettings rather than taking it as a parameter.
            DeviceSettings.setLastEventlog(eventlogView);
            reScheduleNotification(context, showNotification);
        }
    }

    /**
     * reSchedule notification using last handled event.
     */
    public static void reScheduleNotification(Context context, boolean showNotification) {
        EventlogView eventlogView = DeviceSettings.getLastEventlog();
        // Cancelling first keeps at most one reminder pending, so no stored event, or any type
        // other than CHECKIN, leaves no alarm at all.
        cancelNotifications(context);
        if (eventlogView != null && eventlogView.getEventType() == EventType.CHECKIN) {
            sendNotification(eventlogView, context, showNotification);
        }
    }

    /**
     * Creates a new notification scheduler that will run shift END-2 minutes
     * reminder
     */
    public static void sendNotification(EventlogView eventlogView, Context context, boolean showNotification) {
        if (DeviceSettings.isPersonalRegistration() && showNotification) {
            try {

                // Reminder time is shift start plus span minus the lead time; for example, a start
                // of 08:00 with a span of 28800 seconds adds 28680 seconds, giving 15:58.
                Date notificationTime = DateUtil.addTime(eventlogView.getShiftStart(), eventlogView.getShiftSpanSeconds().intValue() - NOTIFICATION_POPUP_DELAY_SECONDS);
                long notificationLongTime = notificationTime.getTime();

                // The reference point lies two minutes in the past, so an alarm is set only when
                // the reminder time is later than now minus two minutes.
                Date now = new Date(System.currentTimeMillis() - 2 * 60 * 1000);
                if (now.compareTo(notificationTime) < 0) {
                    Intent alarmIntent = new Intent(context, ReminderBroadCast.class);
                    PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm
                    // fires.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, notificationLongTime, pendingIntent);
                }
            } catch (Exception ex) {
                // Any exception, such as a null shift span, is logged and no alarm is set.
                LoggerUtil.log(LOG_TAG, "ProcessEvent.sendNotification Ex:", ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Cancel notification scheduler if exists.
     */
    public static void cancelNotifications(Context context) {
        if (DeviceSettings.isPersonalRegistration()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, ReminderBroadCast.class);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // The alarm is matched by an equal intent and request code, so this freshly built
            // PendingIntent removes the alarm that sendNotification set.
            alarmManager.cancel(pendingIntent);
        }
    }
}
