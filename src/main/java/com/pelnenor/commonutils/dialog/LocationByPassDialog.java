/*
 * Asks the user for a bypass comment in a custom-layout alert and reports the outcome through two
 * callbacks. The factory stores the texts and callbacks in fields, and onCreate dismisses at once
 * when the positive callback is missing. onCreateDialog inflates the layout, fills in the title
 * and message, and wires the buttons once the dialog is shown. The bypass button passes the
 * comment to PositiveButtonCallback and closes only when the comment is non-empty, and otherwise
 * marks the field with an error. Cancel calls NegativeButtonCallback and closes.
 */
package com.pelnenor.commonutils.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pelnenor.commonutils.R;

public class LocationByPassDialog extends DialogFragment {
    public static String TAG = "LocationByPassDialog";

    private Context mContext;
    private String mTitle;
    private String mMessage;
    private PositiveButtonCallback mPositiveButtonCallback;
    private NegativeButtonCallback mNegativeButtonCallback;

    public static LocationByPassDialog newInstance(Context context, String title, String message, PositiveButtonCallback positiveButtonCallback, NegativeButtonCallback negativeButtonCallback) {
        LocationByPassDialog dialogFragment = new LocationByPassDialog();
        dialogFragment.mContext = context;
        dialogFragment.mPositiveButtonCallback = positiveButtonCallback;
        dialogFragment.mNegativeButtonCallback = negativeButtonCallback;
        dialogFragment.mTitle = title;
        dialogFragment.mMessage = message;
        return dialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the texts and callbacks are gone: close it again unbuilt.
        if (mPositiveButtonCallback == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog attaches the view itself through
        // setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_location_restriction_bypass, null);

        TextView mTxtUserTitle = view.findViewById(R.id.txtUserTitle);
        TextView mTxtUserMessage = view.findViewById(R.id.txtUserMessage);
        mTxtUserTitle.setText(mTitle);
        mTxtUserMessage.setText(mMessage);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.msg_bypass), null)
                .setNegativeButton(getString(R.string.msg_cancel), null)
                .setView(view)
                .create();

        // requestFeature must come before the window's content is set, which for an AlertDialog
        // happens when it is first shown.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // With the fragment non-cancelable and outside touches ignored, only the two buttons close
        // the dialog.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Buttons are wired after showing so that an empty comment keeps the dialog open.
        dialog.setOnShowListener(dialogInterface -> {
            AlertDialog alertDialog = (AlertDialog) dialogInterface;
            Button buttonOK = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            buttonOK.setOnClickListener(buttonView -> {
                // Looks up the comment field through the button's root view, which contains the
                // inflated layout.
                EditText edtComment = buttonView.getRootView().findViewById(R.id.edtComment);
                // Any non-empty text passes, including whitespace. For example, " " is accepted,
                // while "" shows the error and keeps the dialog open.
                if (edtComment.getText().length() > 0) {
                    mPositiveButtonCallback.positiveButtonCallback(edtComment.getText().toString());
                    dialog.dismiss();
                } else {
                    edtComment.setError(getString(R.string.enter_a_bypass_comment));
                }
            });

            Button buttonCancel = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
            buttonCancel.setOnClickListener(buttonView -> {
                mNegativeButtonCallback.negativeButtonCallback();
                dialog.dismiss();
            });
        });
        return dialog;
    }

    public interface PositiveButtonCallback {
        void positiveButtonCallback(String comment);
    }

    public interface NegativeButtonCallback {
        void negativeButtonCallback();
    }
}
