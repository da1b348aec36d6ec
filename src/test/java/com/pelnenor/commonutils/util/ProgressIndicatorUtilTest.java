/*
 * Checks that a progress dialog from ProgressIndicatorUtil that is dismissed while paused is not
 * shown again on resume.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgressIndicatorUtilTest {

    @Test
    public void indicatorDismissedWhilePausedStaysClosedOnResume() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressIndicatorUtil.showProgressIndicator(activity, "Progress", "Verifying", false);

        // Order matters: dismiss arrives between pause and resume, so resume must not reshow a
        // dialog that was closed in the meantime.
        ProgressIndicatorUtil.pause();
        ProgressIndicatorUtil.dismiss();
        ProgressIndicatorUtil.resume();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
