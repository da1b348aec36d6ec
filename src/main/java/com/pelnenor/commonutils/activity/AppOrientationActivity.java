/*
 * Sets the screen orientation of every activity that extends this class each time it starts, using
 * the app settings. When the orientation setting is on, the stored angle in degrees picks a
 * portrait or landscape mode. When it is off, the device sensor decides.
 */
package com.pelnenor.commonutils.activity;

import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnenor.commonutils.util.AppSettings;

public abstract class AppOrientationActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        // Apply orientation (in degrees) from app settings.
        if (AppSettings.isAppOrientationEnabled(this)) {
            // Only 0, 90, 180 and 270 match a case. Any other stored value, such as 45, falls
            // through without a call, so the activity keeps whatever orientation was requested
            // before.
            switch (AppSettings.getAppOrientation(this)) {
                case 0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 180:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case 270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        } else {
            // Let the sensors decide the rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
}
