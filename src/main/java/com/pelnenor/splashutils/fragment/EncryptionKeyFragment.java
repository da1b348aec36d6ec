/*
 * Shows a dialog about the local database's encryption key, in one of two states chosen at
 * construction. In the current-password state the user either types the existing key, which the
 * host checks through changePassword with force false, or ticks discard to delete the database
 * file and reset the stored key to the default. In the default-password warning state the user
 * either accepts the default key or enters and confirms a new one, which UpdatePassword hands to
 * changePassword with force true. Each successful path dismisses the dialog and reports keyUpdated
 * to the callback, if one is set; failed validation or verification leaves the dialog open.
 */
package com.pelnenor.splashutils.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.pelnenor.commonutils.callback.DataServiceCallBacks;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.commonutils.util.AsyncTaskExecutorService;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.commonutils.util.PasswordUtil;
import com.pelnenor.splashutils.R;

import java.io.File;

public class EncryptionKeyFragment extends DialogFragment {

    private static final String LOG_TAG = EncryptionKeyFragment.class.getSimpleName();
    public static final int DIALOG_STATE_DEFAULT_PASSWORD_WARNING = 1;
    public static final int DIALOG_STATE_CURRENT_PASSWORD = 2;
    /**
     * Chooses which panel is visible, whether Cancel shows, and which OK branch runs. After the
     * no-argument constructor it is 0: neither panel shows, and OK follows the new-password
     * branch.
     */
    private int dialogState;
    private EncryptionKeyFragmentCallback callback;
    private String defaultPassword;
    private TextInputEditText txtConfirmPassword;
    private TextInputEditText txtPassword;
    private TextInputEditText txtCurrentPassword;
    private ProgressBar progressBar;
    /**
     * Both URLs are used only to build the connection parameters that locate the database file on
     * discard.
     */
    private String cnCloudUrl;
    private String netCLoudUrl;

    /**
     * Only for the fragment manager's restore; the host dismisses a restored dialog and the
     * start-up check opens a new one.
     */
    public EncryptionKeyFragment() {
    }

    public EncryptionKeyFragment(int dialogState, String netcloudurl, String cncloudurl) {
        this.dialogState = dialogState;
        this.netCLoudUrl = netcloudurl;
        this.cnCloudUrl = cncloudurl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is non-null only while the fragment is shown as a dialog, so this line
        // relies on that use.
        this.getDialog().setTitle(R.string.database_encryption);
        View rootView = inflater.inflate(R.layout.dialog_db_password, container, false);
        defaultPassword = AppSettings.getEncryptionKey(getActivity());
        progressBar = rootView.findViewById(R.id.loading_details);
        View currentFrag = rootView.findViewById(R.id.view_current_password);
        View warningFrag = rootView.findViewById(R.id.view_default_password_warning);
        View passwordChangeFrag = rootView.findViewById(R.id.view_default_password_change);
        currentFrag.setVisibility(dialogState == DIALOG_STATE_CURRENT_PASSWORD ? View.VISIBLE : View.GONE);
        warningFrag.setVisibility(dialogState == DIALOG_STATE_DEFAULT_PASSWORD_WARNING ? View.VISIBLE : View.GONE);


        txtCurrentPassword = rootView.findViewById(R.id.txt_current_password);
        txtPassword = rootView.findViewById(R.id.text_password);
        txtConfirmPassword = rootView.findViewById(R.id.text_confirm_password);

        CheckBox discardCheckBox = rootView.findViewById(R.id.chk_discard_db);
        CheckBox defaultCheckBox = rootView.findViewById(R.id.chk_default_password);

        // Accepting the default key disables the new-password fields, and the OK branch then skips
        // their validation.
        defaultCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            txtPassword.setEnabled(!isChecked);
            txtConfirmPassword.setEnabled(!isChecked);
        });

        Button okButton = rootView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(v -> {
            // Only DIALOG_STATE_CURRENT_PASSWORD takes this branch; any other value goes to the
            // default-password handling.
            if (dialogState == DIALOG_STATE_CURRENT_PASSWORD) {
                if (!discardCheckBox.isChecked()) {
                    if (!validateCurrentPassword()) {
                        return;
                    }

                    // Without a callback the key cannot be verified, so OK does nothing and the
                    // dialog stays open.
                    if (callback == null) {
                        return;
                    }

                    // With force false the host checks the typed key; a false result marks the
                    // field and returns before the closing dismiss.
                    if (!callback.changePassword(txtCurrentPassword.getText().toString().trim(), false)) {
                        txtCurrentPassword.setError(getString(R.string.invalid_password));
                        return;
                    } else {
                        callback.keyUpdated();
                    }
                } else {
                    // The path is the database directory, a separator, the dbID and ".db", so a
                    // dbID of x gives x.db. The dbID comes from connection parameters built from
                    // the stored device db id and the two cloud URLs.
                    File db = new File(AppStorageUtil.getDatabaseDirPath() + File.separator + AppSettings.getConnectionParameters(getActivity(), DeviceSettings.getDbId(),netCLoudUrl,cnCloudUrl).getDbID() + ".db");
                    if (db.exists()) {
                        db.delete();
                    }
                    // Once the old database is gone, the stored key falls back to
                    // AppSettings.DEFAULT_KEY.
                    AppSettings.setEncryptionKey(getActivity(), AppSettings.DEFAULT_KEY);
                    if (callback != null) callback.keyUpdated();
                }

            } else {
                if (!defaultCheckBox.isChecked()) {
                    if (validateDefaultPasswordChange()) {
                        new UpdatePassword().execute();
                    }
                    // Returns before the closing dismiss whether or not validation passed. On
                    // failure the field errors stay visible, and on success UpdatePassword
                    // dismisses only after the change succeeds.
                    return;
                } else {
                    // Records that the default key was accepted, then closes without any password
                    // input.
                    AppSettings.defaultDBPasswordAccepted(getActivity(),true);
                    this.dismiss();
                    if (callback != null) callback.keyUpdated();
                }
            }
            this.dismiss();
        });

        Button cancelButton = rootView.findViewById(R.id.btn_cancel);
        cancelButton.setVisibility(dialogState == DIALOG_STATE_CURRENT_PASSWORD ? View.VISIBLE : View.GONE);
        // This only notifies the callback and does not dismiss the dialog; the button is hidden
        // outside the current-password state.
        cancelButton.setOnClickListener(v -> {
            if (dialogState == DIALOG_STATE_CURRENT_PASSWORD) {
                if (callback != null) {
                    callback.canceled();
                }
            }
        });

        // Discarding the database makes the current key unnecessary, so its field is disabled.
        discardCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            txtCurrentPassword.setEnabled(!isChecked);
        });


        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is called in onCreate
        // rather than in onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
    }

    public void setCallback(EncryptionKeyFragmentCallback callback) {
        this.callback = callback;
    }

    /**
     * Trims before checking, so input of only spaces counts as empty; OK also sends the trimmed
     * text to changePassword.
     */
    private boolean validateCurrentPassword() {
        if (txtCurrentPassword.getText().toString().trim().isEmpty()) {
            txtCurrentPassword.setError(getString(R.string.password_cannot_be_empty));
            return false;
        }

        return true;
    }

    /**
     * Checks in order and stops at the first failure, marking that field: non-empty first, then
     * PasswordUtil.validate strength, then an exact match with the confirmation. Unlike the
     * current-password check it does not trim, so any surrounding spaces become part of the new
     * key.
     */
    private boolean validateDefaultPasswordChange() {
        if (txtPassword.getText().toString().isEmpty()) {
            txtPassword.setError(getString(R.string.password_cannot_be_empty));
            return false;
        }

        if (!PasswordUtil.validate(txtPassword.getText().toString())) {
            txtPassword.setError(getString(R.string.password_strength_not_enough));
            return false;
        }

        if (!txtPassword.getText().toString().equals(txtConfirmPassword.getText().toString())) {
            txtConfirmPassword.setError(getString(R.string.passwords_not_match));
            return false;
        }

        return true;
    }

    /**
     * Implemented by the host, which performs the key check and change; the dialog only collects
     * input and reports the outcome.
     */
    public interface EncryptionKeyFragmentCallback {
        /**
         * force is false when verifying the current key and true when setting a new one.
         */
        boolean changePassword(String password, boolean force);

        /**
         * Called after a key is verified, a new key is set, the default is accepted, or the
         * database is discarded.
         */
        void keyUpdated();

        /**
         * Called only from the Cancel button in the current-password state.
         */
        void canceled();
    }

    /**
     * Runs the forced key change in doInBackground, with the progress bar shown from onPreExecute
     * until onPostExecute; its DataServiceCallBacks progress reports are only logged.
     */
    private class UpdatePassword extends AsyncTaskExecutorService<Void, Void, Boolean> implements DataServiceCallBacks {

        /**
         * Read when the task is constructed in the OK click, so the key sent is the one that
         * passed validation, even if the field is edited afterwards.
         */
        private String password = txtPassword.getText().toString();

        public UpdatePassword() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void nothing) {
            // A missing callback counts as a failed change.
            if (callback != null) {

                return callback.changePassword(password, true);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressBar.setVisibility(View.GONE);
            // On success, defaultDBPasswordAccepted is recorded before the callback runs and the
            // dialog closes. On failure only an error toast shows, and the dialog stays open for
            // another try.
            if (success) {
                EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.encryption_key_update, getActivity());

                AppSettings.defaultDBPasswordAccepted(getActivity(), true);

                if (callback != null) {
                    callback.keyUpdated();
                }
                EncryptionKeyFragment.this.dismiss();
            } else {
                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.failed_to_modify_encryption_key, getActivity());
            }
        }

        @Override
        public void initialization(int percentage) {
            LoggerUtil.log(LOG_TAG, "Initialization percentage: " + percentage);
        }
    }
}
