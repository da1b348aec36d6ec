/*
 * Shows the two location dialogs on the support fragment manager of an AppCompat activity and
 * checks how they close. show() displays a dialog under its tag and idles the looper, so the
 * dialog is actually showing before the test acts on it. One test presses back on both dialogs and
 * expects them to stay open. The other recreates the activity and expects neither tag to come
 * back.
 */
package com.pelnenor.commonutils.dialog;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The location dialogs as a screen shows them: closed only through their buttons, so one of the
 * callbacks always runs.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationDialogsTest {

    /**
     * The controller is built in a field initializer, and JUnit makes a new instance per test, so
     * each test gets a fresh activity.
     */
    private final ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();

    private DialogFragment show(DialogFragment dialog, String tag) {
        dialog.show(controller.get().getSupportFragmentManager(), tag);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void backKeyLeavesTheLocationDialogsOpen() {
        DialogFragment accuracy = show(LocationAccuracyDialog.newInstance(controller.get(), () -> {
        }), LocationAccuracyDialog.TAG);
        // Back is pressed on the Dialog itself, and the test later asserts that the dialog is
        // still showing.
        accuracy.getDialog().onBackPressed();
        // Both callbacks passed to LocationByPassDialog, one of them taking a comment, do nothing,
        // because only the dialog's own close handling is under test.
        DialogFragment bypass = show(LocationByPassDialog.newInstance(controller.get(), "Outside", "Bypass", comment -> {
        }, () -> {
        }), LocationByPassDialog.TAG);
        bypass.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(accuracy.getDialog().isShowing());
        assertTrue(bypass.getDialog().isShowing());
    }

    @Test
    public void locationDialogsRecreatedWithTheirActivityCloseAgain() {
        show(LocationAccuracyDialog.newInstance(controller.get(), () -> {
        }), LocationAccuracyDialog.TAG);
        show(LocationByPassDialog.newInstance(controller.get(), "Outside", "Bypass", comment -> {
        }, () -> {
        }), LocationByPassDialog.TAG);

        // recreate destroys and rebuilds the activity, and after idling no fragment may remain
        // under either tag, so the restored dialogs must close themselves.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(LocationAccuracyDialog.TAG));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(LocationByPassDialog.TAG));
    }
}
