package com.pelnenor.commonutils.util;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelnenor.commonutils.R;

public class NotificationUtil {
    public static void notififyServerUpdate(Context context, String channelID) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .m(R.mipmap.ic_launcher)
                .i(context.getString(R.string.server_update_recommended))
                .h(context.getString(R.string.server_update_recommended_description))
                .n(new NotificationCompat.BigTextStyle()
                        .h(context.getString(R.string.server_update_recommended_description)))
                .l(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.b(context);

        // notificationId is a unique int for each notification that you must define
        notificationManager.d(234, builder.b());
    }
}
