package com.pelnenor.ncheckcloud.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.pelnenor.commonutils.activity.AppOrientationActivity;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.DeviceSettings;

/**
 * Base for full-screen activities whose action bar and system bars auto-hide 5 s after resume or
 * after being shown.
 */
public abstract class AutohideBarActivity extends AppOrientationActivity {

  /**
   * Delay in milliseconds after which the system UI is auto-hidden.
   */
  private static final int AUTO_HIDE_DELAY_MILLIS = 5000;

  /**
   * Delay between UI widget updates and a change of the status and navigation bar.
   */
  private static final int UI_ANIMATION_DELAY = 300;

  private final Handler mHideHandler = new Handler();
  /**
   * Second hide step, posted 300 ms after hide() so the action bar is gone before the system bars
   * change.
   */
  private final Runnable mHidePart2Runnable = new Runnable() {
    @Override
    public void run() {
      // Delayed removal of status and navigation bar
      View mContentView = getWindow().getDecorView();
      mContentView.setSystemUiVisibility(getSystemVisibility());
    }
  };
  /**
   * Starts false, so the first toggle() shows the bars.
   */
  private boolean mVisible;
  private final Runnable mHideRunnable = new Runnable() {
    @Override
    public void run() {
      hide();
    }
  };
  private final Runnable mShowPart2Runnable = new Runnable() {
    @Override
    public void run() {
      // Delayed display of UI elements
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.show();
      }
    }
  };

  /**
   * Schedules a call to hide() in [delay] milliseconds, canceling any previously scheduled calls.
   */
  private void delayedHide() {
    mHideHandler.removeCallbacks(mHideRunnable);
    mHideHandler.postDelayed(mHideRunnable, AUTO_HIDE_DELAY_MILLIS);
  }

  /**
   * V4 and personal registration keep the navigation bar available (no HIDE_NAVIGATION flag);
   * every other mode hides it as well.
   */
  private int getSystemVisibility() {
    return AppSettings.isV4Registration(this) ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : DeviceSettings.isPersonalRegistration() ?
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY :
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
  }

  private void hide() {
    // Hide UI first
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }
    mVisible = false;

    // Schedule a runnable to remove the status and navigation bar after a delay
    mHideHandler.removeCallbacks(mShowPart2Runnable);
    mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
  }

  @SuppressLint("InlinedApi")
  private void show() {
    // Show the system bar
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    mVisible = true;

    // Schedule a runnable to display UI elements after a delay
    mHideHandler.removeCallbacks(mHidePart2Runnable);
    mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    // Every show re-arms the 5 s auto-hide, so the bars never stay visible for good.
    delayedHide();
  }

  public void hideNavigationBar() {
    hide();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Schedule hiding the system UI
    delayedHide();
  }

  protected void toggle() {
    if (mVisible) {
      hide();
    } else {
      show();
    }
  }
}
