package com.pelnenor.ncheckcloud.ui;

import android.os.Bundle;

import com.pelnenor.commonutils.activity.AppOrientationActivity;

/**
 * Common base for the app's activities; they take the orientation from the app settings.
 */
public abstract class AbstractNCheckActivity extends AppOrientationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
