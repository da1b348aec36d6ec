/*
 * Contract for a location back end: read an address, read the latest fix raw or filtered through
 * settings, and start or stop updates, with a callback for received updates.
 */
package com.pelnenor.commonutils.util.location;

import android.app.Activity;
import android.content.Context;

public interface LocationManager {


    String getAddress();

    NCheckLocation getCurrentBestLocation(Context context);

    NCheckLocation getCurrentBestNCheckLocation(Context context);

    boolean restartLocationUpdates(Activity activity);

    void stopLocationUpdates();

    interface LocationManagerCallBack {
        void locationUpdateReceived();
    }
}
