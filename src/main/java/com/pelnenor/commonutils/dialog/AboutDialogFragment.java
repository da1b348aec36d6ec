/*
 * Shows a bottom sheet with the app version and an optional extra text, and closes itself after a
 * timeout read from device settings. A factory method stores the two strings in fields, and
 * onViewCreated writes them into the layout. onStart posts dismiss on a Handler and onStop removes
 * it, so the timer runs only while the sheet is started and begins from zero each time it starts
 * again. Whenever the sheet is dismissed, by the timer or by the user, onDismiss notifies the
 * optional DismissCallback.
 */
package com.pelnenor.commonutils.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelnenor.commonutils.R;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.util.DeviceSettings;

public class AboutDialogFragment extends BottomSheetDialogFragment {
    public static final String TAG = "AboutDialogFragment_version";
    public static String LOG_TAG = "AboutDialogFragment";

    protected TextView mTxtAdditionalInfo;
    protected String mStrVersion;
    protected String mAdditionalInfo;

    private Runnable dismissRunnable;
    // Handler used to auto-close the dialog after the configured timeout.
    private Handler mHandlerAutoClose = new Handler();
    private DismissCallback mDismissCallback;

    public static AboutDialogFragment newInstance(String strVersion) {
        AboutDialogFragment dialogFragment = new AboutDialogFragment();
        dialogFragment.mStrVersion = strVersion;
        // Uses an empty string rather than null, so the extra-info view shows nothing.
        dialogFragment.mAdditionalInfo = "";
        return dialogFragment;
    }

    public static AboutDialogFragment newInstance(String strVersion, String addInfo) {
        AboutDialogFragment dialogFragment = new AboutDialogFragment();
        dialogFragment.mStrVersion = strVersion;
        dialogFragment.mAdditionalInfo = addInfo;
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_dialog, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the base class has handled the dismissal, for every kind of dismissal,
        // including the auto-close timer.
        if (mDismissCallback != null) {
            mDismissCallback.dismissCallback();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeping this Runnable in a field lets onStop remove exactly this posting. For example, a
        // setting of "5" gives 5 * 1000 = 5000 ms. A value that is not an integer makes
        // Integer.parseInt throw NumberFormatException during onStart.
        dismissRunnable = this::dismiss;

        // The timeout setting is in seconds.
        mHandlerAutoClose.postDelayed(dismissRunnable, Integer.parseInt(DeviceSettings.getDeviceSetting(SettingsKey.RESULT_DIALOG_TIMEOUT)) * 1000);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removing the callback stops a pending dismiss from firing after the fragment has
        // stopped.
        if (dismissRunnable != null) {
            mHandlerAutoClose.removeCallbacks(dismissRunnable);
        }
        dismissRunnable = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView txtVersion = view.findViewById(R.id.text_version);
        // app_version is a format string that receives the version as its argument.
        txtVersion.setText(getString(R.string.app_version, mStrVersion));

        mTxtAdditionalInfo = view.findViewById(R.id.text_additional_info);
        mTxtAdditionalInfo.setText(mAdditionalInfo);
    }

    public void setDismissCallback(DismissCallback dismissCallback) {
        this.mDismissCallback = dismissCallback;
    }

    public interface DismissCallback {
        void dismissCallback();
    }
}
