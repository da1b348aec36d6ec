/*
 * Builds a non-cancelable prompt for a server certificate from the arguments set in newInstance:
 * an optional message, the errors as a bullet list and the certificate details. Choices reach the
 * caller through the two ButtonCallback fields, which must be set on the instance after creation.
 * These fields live outside the arguments, so a fragment recreated by the system has no callbacks
 * until they are set again.
 */
package com.pelnenor.registrationutils.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenor.registrationutils.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the errors and details of a server certificate and asks whether to trust it.
 */
public class SSLTrustDialogFragment extends DialogFragment {

    public static final String TAG = SSLTrustDialogFragment.class.getSimpleName();
    private static final String ARG_ERRORS = "ERRORS";
    private static final String ARG_DETAILS = "CERTIFICATE_DETAILS";
    private static final String ARG_SHOW_CONTINUE = "SHOW_CONTINUE";
    private static final String ARG_MESSAGE = "MESSAGE";

    private ButtonCallback positiveButtonCallback;
    private ButtonCallback negativeButtonCallback;

    /**
     * @param errors             certificate errors shown as a list
     * @param certificateDetails details of the certificate
     * @param showContinue       whether the user may trust the certificate
     * @param message            text above the errors, or null for the default
     */
    public static SSLTrustDialogFragment newInstance(List<String> errors, String certificateDetails, boolean showContinue, String message) {
        SSLTrustDialogFragment fragment = new SSLTrustDialogFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList as Bundle requires, and a null list becomes empty, so
        // onCreateDialog can loop over it without a null check.
        args.putStringArrayList(ARG_ERRORS, errors == null ? new ArrayList<>() : new ArrayList<>(errors));
        args.putString(ARG_DETAILS, certificateDetails);
        args.putBoolean(ARG_SHOW_CONTINUE, showContinue);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        // Back presses and taps outside do not close the dialog, so it ends only through one of
        // its buttons.
        fragment.setCancelable(false);
        return fragment;
    }

    public void setPositiveButtonCallBack(ButtonCallback callback) {
        positiveButtonCallback = callback;
    }

    public void setNegativeButtonCallback(ButtonCallback callback) {
        negativeButtonCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_ssl_trust, null);
        String message = requireArguments().getString(ARG_MESSAGE);
        ((TextView) view.findViewById(R.id.text_ssl_trust_message)).setText(message != null ? message : getString(R.string.ssl_trust_message));
        // Each error becomes its own bullet line, and trim drops the final newline: ["expired",
        // "name mismatch"] shows as two lines with nothing after them.
        StringBuilder errors = new StringBuilder();
        for (String error : requireArguments().getStringArrayList(ARG_ERRORS)) {
            errors.append("\u2022 ").append(error).append("\n");
        }
        ((TextView) view.findViewById(R.id.text_ssl_errors)).setText(errors.toString().trim());
        ((TextView) view.findViewById(R.id.text_certificate_details)).setText(requireArguments().getString(ARG_DETAILS));
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.ssl_trust_title)
                .setView(view)
                .setNegativeButton(R.string.ssl_trust_cancel, (dialog, which) -> {
                    if (negativeButtonCallback != null) {
                        negativeButtonCallback.onClick();
                    }
                });
        // The continue button exists only when showContinue was true; otherwise reject is the only
        // choice.
        if (requireArguments().getBoolean(ARG_SHOW_CONTINUE)) {
            builder.setPositiveButton(R.string.ssl_trust_continue, (dialog, which) -> {
                if (positiveButtonCallback != null) {
                    positiveButtonCallback.onClick();
                }
            });
        }
        return builder.create();
    }

    public interface ButtonCallback {
        void onClick();
    }
}
