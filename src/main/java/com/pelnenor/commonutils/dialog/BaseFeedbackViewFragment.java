/*
 * Base DialogFragment for feedback dialogs. It reads a version name from its arguments, holds
 * three optional listener callbacks for subclasses to invoke, and keeps a Handler and a dismiss
 * Runnable for delayed closing. The Runnable exists only between onStart and onStop. Nothing here
 * posts it, so a delayed close must be posted by a subclass while the fragment is started, and
 * onStop cancels it.
 */
package com.pelnenor.commonutils.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

public class BaseFeedbackViewFragment extends DialogFragment {
    private static final String LOG_TAG = "BaseFeedbackViewFragment";

    public static final String VERSION_NAME = "VERSION_NAME";

    // Used to close the feedback dialog after a delay.
    protected Handler handler = new Handler();
    protected Runnable dismissRunnable;

    protected String versionName;

    /**
     * Each listener stays null until its setter is called, so callers must check before invoking
     * it.
     */
    protected CancelEventListener listenerCancelEvent;
    protected CaptureNextListener listenerCaptureNext;
    protected OpenAppointmentListener listenerOpenAppointment;

    private void closeDialog() {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Falls back to "0.0" when the key is absent. With no arguments Bundle at all,
            // versionName stays null.
            versionName = args.getString(VERSION_NAME, "0.0");
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        dismissRunnable = this::dismiss;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
        }
        dismissRunnable = null;
    }

    public void setCancelEventListener(CancelEventListener listener) {
        listenerCancelEvent = listener;
    }

    public void setCaptureNextListener(CaptureNextListener listener) {
        listenerCaptureNext = listener;
    }

    public void setOpenAppointmentListener(OpenAppointmentListener listener) {
        listenerOpenAppointment = listener;
    }

    public interface CancelEventListener {
        void cancelEvent();
    }

    public interface CaptureNextListener {
        void captureNext();
    }

    public interface OpenAppointmentListener {
        void openAppointment();
    }
}
