package com.pelnenor.commonutils.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.View;

/**
 * Full-screen activity. The action bar and system bars hide 5000 ms after resume or after being
 * shown, and toggle() flips between the two states.
 */
public abstract class AutohideBarActivity extends AppOrientationActivity {
    /**
     * Milliseconds after which the system UI is auto-hidden.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 5000;
    /**
     * Delay between updating the action bar and changing the status and navigation bar.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * One handler carries every step, so each step can cancel the pending opposite step. It is
     * bound to the looper of the thread that constructs the activity.
     */
    private final Handler mHideHandler = new Handler();
    /**
     * Second hide step: removes the status and navigation bars UI_ANIMATION_DELAY ms after the
     * action bar is hidden.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed removal of status and navigation bar
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    /**
     * Second show step: runs UI_ANIMATION_DELAY ms after the system bars come back.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements

            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }

        }
    };
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * Whether or not the system UI is currently visible.  This is a cached value
     * from calls to #hide() and #show().
     */
    private boolean mVisible;

    /**
     * Schedules a call to hide() after {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
     */
    private void delayedHide() {
        // Dropping the pending hide first makes repeated calls restart the 5000 ms countdown
        // instead of stacking hides.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, AUTO_HIDE_DELAY_MILLIS);
    }

    private void hide() {
        // Hide UI first

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        // mVisible changes at once, before the delayed step, so toggle() acts on the intended
        // state even mid-transition.
        mVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        // The pending show step was cancelled just above, so it cannot bring the action bar back
        // after this hide.
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    @SuppressLint("InlinedApi")
    private void show() {
        // Show the system bar
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        mVisible = true;

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        // The pending bar removal was cancelled just above, so it cannot undo this show.
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);

        // Schedule the UI to be hidden again after a delay
        delayedHide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume restarts the countdown, so the bars vanish 5000 ms after returning to the
        // activity.
        delayedHide();
    }

    /**
     * mVisible starts false, so the first call shows the bars.
     */
    protected void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }
}
