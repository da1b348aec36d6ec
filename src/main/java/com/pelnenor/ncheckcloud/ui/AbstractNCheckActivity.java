package com.pelnenor.ncheckcloud.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base for the app's activities; onCreate only defers to AppCompatActivity.
 */
public abstract class AbstractNCheckActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
