/*
 * Shows a non-cancelable alert that asks the user to open this app's system settings page, then
 * hands control back through MainViewCallback. The factory stores a Context and the callback in
 * fields. onCreate dismisses the fragment at once when the callback is missing, and onCreateDialog
 * builds the alert and attaches the button listeners only once it is shown. Both buttons call the
 * callback and then dismiss, and the positive one first launches the app details settings screen
 * for this package.
 */
package com.pelnenor.commonutils.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pelnenor.commonutils.R;

public class LocationAccuracyDialog extends DialogFragment {
    public static String TAG = "LocationAccuracyDialog";

    private Context mContext;
    private MainViewCallback mMainViewCallback;

    public static LocationAccuracyDialog newInstance(Context context, MainViewCallback callback) {
        LocationAccuracyDialog dialogFragment = new LocationAccuracyDialog();
        dialogFragment.mContext = context;
        dialogFragment.mMainViewCallback = callback;
        // Back presses and outside taps do not close the fragment's dialog. Only the two buttons
        // do.
        dialogFragment.setCancelable(false);
        return dialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the context and callback are gone: close it again unbuilt.
        if (mMainViewCallback == null) {
            // Turning off the dialog stops a dialog from being built from the missing context.
            setShowsDialog(false);
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setCancelable(false)
                .setPositiveButton(R.string.open_app_info, null)
                .setNegativeButton(R.string.msg_cancel, null)
                .create();

        // Buttons are wired after showing so that clicking them does not auto-dismiss the dialog.
        dialog.setOnShowListener(dialogInterface -> {
            AlertDialog alertDialog = (AlertDialog) dialogInterface;
            Button buttonOK = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            buttonOK.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // This flag lets startActivity work even when mContext is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Builds a package URI for this app, which the settings action uses to pick the
                // details page to open.
                Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                intent.setData(uri);
                mContext.startActivity(intent);
                // The callback runs right after settings is launched and before this dialog
                // closes.
                mMainViewCallback.mainViewCallback();
                dialog.dismiss();
            });

            Button buttonCancel = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
            buttonCancel.setOnClickListener(view -> {
                mMainViewCallback.mainViewCallback();
                dialog.dismiss();
            });
        });

        dialog.setTitle(R.string.location_accuracy_title);
        dialog.setMessage(mContext.getString(R.string.location_accuracy_description));

        return dialog;
    }

    public interface MainViewCallback {
        void mainViewCallback();
    }
}
