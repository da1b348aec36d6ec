/*
 * Posts a check-out reminder notification whenever the broadcast arrives; tapping it opens
 * MainActivity and dismisses the notification.
 */
package com.pelnenor.ncheckcloud.logic.communication;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.ui.MainActivity;

public class ReminderBroadCast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = null;
        // FLAG_IMMUTABLE exists only from API 23, so older devices fall back to
        // FLAG_UPDATE_CURRENT.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            contentIntent = PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_IMMUTABLE);
        else
            contentIntent = PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        // On Android 8 and later the notification is shown only if a channel with this id has been
        // created.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notifyNcheck")
                .setSmallIcon(R.drawable.ic_notiification_48)
                .setContentTitle(context.getResources().getString(R.string.checkout_notification_title))
                .setContentText(context.getResources().getString(R.string.checkout_notification_content))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        // The fixed id 200 makes each new reminder replace the previous one instead of stacking.
        notificationManagerCompat.notify(200, builder.build());
    }
}
