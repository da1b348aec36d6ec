/*
 * Builds and posts a single notification telling the user that a server update is recommended.
 */
package com.pelnenor.commonutils.util;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelnenor.commonutils.R;

public class NotificationUtil {
    /**
     * Posts on the channel named by channelID and shows the description both as collapsed text and
     * as expanded big text. With the fixed id, a later call replaces the notification already
     * shown.
     */
    public static void notififyServerUpdate(Context context, String channelID) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.server_update_recommended))
                .setContentText(context.getString(R.string.server_update_recommended_description))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(context.getString(R.string.server_update_recommended_description)))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // notificationId is a unique int for each notification that you must define
        notificationManager.notify(234, builder.build());
    }
}
