/*
 * Shows a full-screen pin pad that checks input against the kiosk-mode exit code from device
 * settings and reports to PinPadDialogCallbacks. onViewCreated sets the pad length to that code's
 * length with auto-submit on. onCompleted compares the entered pin with the code: a match calls
 * onPinEntered and dismisses, and a mismatch does nothing here. Every dismissal, by a match or by
 * the close icon, then calls onClose through onDismiss, so after a correct pin both callbacks run,
 * onPinEntered first.
 */
package com.pelnenor.commonutils.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import co.paystack.android.design.widget.PinPadView;

import com.pelnenor.commonutils.R;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.util.DeviceSettings;

public class PinPadDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "PinPadDialogFragment";

    public static final String TAG = PinPadDialogFragment.class.getSimpleName() + "_TAG";

    private PinPadView mPinPad;

    private PinPadDialogCallbacks mCallbacks;

    private void closeDialog() {
        dismiss();
    }

    public static PinPadDialogFragment newInstance(PinPadDialogCallbacks callbacks) {
        PinPadDialogFragment pinPadDialogFragment = new PinPadDialogFragment();
        pinPadDialogFragment.mCallbacks = callbacks;
        return pinPadDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_pin_pad, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // mCallbacks is null when the fragment was not built through newInstance.
        if (mCallbacks != null) {
            mCallbacks.onClose();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // MATCH_PARENT in both directions makes the dialog window fill the screen. This is
            // done in onStart because the dialog exists by then.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPinPad = view.findViewById(R.id.pinpad_view);
        mPinPad.setPromptText(getString(R.string.pin_pad_exit_from_kiosk));
        mPinPad.setPromptTextColor(Color.WHITE);
        // The pad length follows the configured code. For example, a code "1234" gives a
        // four-digit pad.
        mPinPad.setPinLength(DeviceSettings.getDeviceSetting(SettingsKey.KIOSK_MODE_EXIT_CODE).length());
        mPinPad.setAutoSubmit(true);
        mPinPad.setOnSubmitListener(new PinPadView.OnSubmitListener() {
            @Override
            public void onCompleted(String pin) {
                // The setting is read again at submit time and is the receiver of equals, so the
                // comparison uses the current code.
                if (DeviceSettings.getDeviceSetting(SettingsKey.KIOSK_MODE_EXIT_CODE).equals(pin)) {
                    if (mCallbacks != null) {
                        mCallbacks.onPinEntered();
                    }
                    dismiss();
                }
            }

            @Override
            public void onIncompleteSubmit(String pin) {
            }
        });

        View ivClose = view.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(v -> dismiss());
    }

    public interface PinPadDialogCallbacks {
        void onClose();

        void onPinEntered();
    }
}
