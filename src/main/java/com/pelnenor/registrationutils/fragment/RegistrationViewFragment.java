/*
 * Drives one step of device registration, chosen by the RegistrationViewEnum argument: picking the
 * registration type, entering a server URL and registration token, or entering v4 server
 * credentials. The steps share the chosen type and server URL through an activity-scoped
 * RegistrationViewModel. They move to the next step by calling the activity's ActionCallbacks, so
 * the hosting activity must implement that interface. Network work runs in TokenRegistrationTask
 * or V4RegistrationTask, which show errors inline and, on success, set RESULT_REGISTER_OK with the
 * standalone flag and the v4 database file URI, then finish the activity. A deep link carrying
 * both a URL and a token skips the type choice and registers without input.
 */
package com.pelnenor.registrationutils.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.bo.Device;
import com.pelnenor.commonutils.bo.DeviceView;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.NCheckResponse;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.AsyncTaskExecutorService;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.EventPublisherEvent;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.registrationutils.R;
import com.pelnenor.registrationutils.activity.RegistrationActivity;
import com.pelnenor.registrationutils.network.DeviceControllerUtil;
import com.pelnenor.registrationutils.util.ActionCallbacks;
import com.pelnenor.registrationutils.util.RegistrationType;
import com.pelnenor.registrationutils.util.RegistrationViewEnum;
import com.pelnenor.registrationutils.util.TrustDialogUtil;
import com.pelnenor.registrationutils.version4.network.util.NCheckAPIException;
import com.pelnenor.registrationutils.version4.network.util.V4DeviceControllerUtil;
import com.pelnenor.registrationutils.viewmodel.RegistrationViewModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One registration screen of RegistrationActivity: the registration type, the server URL and token,
 * or the standard server (v4) credentials. A finished registration ends the activity with
 * RESULT_REGISTER_OK.
 */
public class RegistrationViewFragment extends Fragment {

    private static final String LOG_TAG = RegistrationViewFragment.class.getSimpleName();
    private static final String ARG_VIEW = "REGISTRATION_VIEW";
    private static final String ARG_EXTRAS = "REGISTRATION_EXTRAS";

    /**
     * Which screen this instance shows; it is parsed from the argument name in onCreate, so an
     * unknown name throws IllegalArgumentException.
     */
    private RegistrationViewEnum mViewEnum;
    /**
     * Never null, because newInstance stores an empty Bundle when no extras are given.
     */
    private Bundle mExtras;
    /**
     * Scoped to the activity, so the type and URL chosen on one screen are still there on the
     * next.
     */
    private RegistrationViewModel mViewModel;
    private TextView mTextError;
    private View mProgress;
    /**
     * Registered in onCreate because activity result launchers must be registered before the
     * fragment is started; it receives the picked v4 database file.
     */
    private ActivityResultLauncher<Intent> mV4DbFileLauncher;

    public static RegistrationViewFragment newInstance(RegistrationViewEnum view, Bundle extras) {
        RegistrationViewFragment fragment = new RegistrationViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIEW, view.name());
        args.putBundle(ARG_EXTRAS, extras == null ? new Bundle() : extras);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewEnum = RegistrationViewEnum.valueOf(requireArguments().getString(ARG_VIEW));
        mExtras = requireArguments().getBundle(ARG_EXTRAS);
        mViewModel = new ViewModelProvider(requireActivity()).get(RegistrationViewModel.class);
        mV4DbFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled picker or a result without a URI leaves the screen as it was; a picked
            // file ends registration in standalone mode, with the URI passed as text.
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getData() != null) {
                finishRegistration(result.getData().getData().toString(), true);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextError = view.findViewById(R.id.text_registration_error);
        mProgress = view.findViewById(R.id.registration_progress);
        // The deep-link extras use string resources as their keys, and both the URL and the token
        // must be present for it to count as a deep link.
        String deepLinkUrl = mExtras.getString(getString(R.string.register_device_url));
        String deepLinkToken = mExtras.getString(getString(R.string.register_device_token));
        boolean hasDeepLink = deepLinkUrl != null && deepLinkToken != null;
        switch (mViewEnum) {
            case REGISTRATION_TYPE_VIEW:
                view.findViewById(R.id.view_registration_type).setVisibility(View.VISIBLE);
                showIf(view, R.id.btn_cloud, mExtras.getBoolean(RegistrationActivity.INTENT_CLOUD_ENABLED));
                showIf(view, R.id.btn_cloud_signup, mExtras.getBoolean(RegistrationActivity.INTENT_CLOUD_ENABLED));
                showIf(view, R.id.btn_on_premises, mExtras.getBoolean(RegistrationActivity.INTENT_ON_PREMISES_ENABLED));
                showIf(view, R.id.btn_standalone, mExtras.getBoolean(RegistrationActivity.INTENT_STANDALONE_ENABLED));
                // The v4 database option needs both standalone and v4 support enabled.
                showIf(view, R.id.btn_standalone_v4_db, mExtras.getBoolean(RegistrationActivity.INTENT_STANDALONE_ENABLED)
                        && mExtras.getBoolean(RegistrationActivity.INTENT_V4_ENABLED));
                showIf(view, R.id.btn_v4, mExtras.getBoolean(RegistrationActivity.INTENT_V4_ENABLED));
                // Cloud fixes the server URL to the application's cloud URL, while on-premises
                // clears it so the token screen asks for one; v4 goes to its own credentials
                // screen.
                view.findViewById(R.id.btn_cloud).setOnClickListener(v -> chooseType(RegistrationType.CLOUD, getCloudUrl(), RegistrationViewEnum.TOKEN_VIEW));
                view.findViewById(R.id.btn_on_premises).setOnClickListener(v -> chooseType(RegistrationType.ON_PREMISES, null, RegistrationViewEnum.TOKEN_VIEW));
                view.findViewById(R.id.btn_v4).setOnClickListener(v -> chooseType(RegistrationType.V4, null, RegistrationViewEnum.V4_USER_CREDENTIALS));
                view.findViewById(R.id.btn_cloud_signup).setOnClickListener(v -> ((ActionCallbacks) requireActivity()).actionCallback(RegistrationViewEnum.CLOUD_SIGNUP_VIEW));
                // Standalone needs no server: the type is stored and the activity finishes at once
                // with an empty file URI.
                view.findViewById(R.id.btn_standalone).setOnClickListener(v -> {
                    mViewModel.setRegistrationType(RegistrationType.STANDALONE);
                    finishRegistration("", true);
                });
                view.findViewById(R.id.btn_standalone_v4_db).setOnClickListener(v -> {
                    mViewModel.setRegistrationType(RegistrationType.STANDALONE);
                    // Any file type may be picked; the result comes back through
                    // mV4DbFileLauncher.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    mV4DbFileLauncher.launch(intent);
                });
                // A device register link from the browser login goes straight to the token screen.
                if (hasDeepLink && savedInstanceState == null) {
                    // This runs only on first creation, so a screen rebuilt after rotation does
                    // not navigate again. A link whose URL equals the cloud URL counts as cloud,
                    // and any other as on-premises.
                    chooseType(deepLinkUrl.equals(getCloudUrl()) ? RegistrationType.CLOUD : RegistrationType.ON_PREMISES,
                            deepLinkUrl, RegistrationViewEnum.TOKEN_VIEW);
                }
                break;
            case TOKEN_VIEW:
                view.findViewById(R.id.view_token).setVisibility(View.VISIBLE);
                EditText editServerUrl = view.findViewById(R.id.edit_server_url);
                EditText editToken = view.findViewById(R.id.edit_token);
                // Cloud registration hides the URL field because readServerUrl then ignores it and
                // uses the cloud URL.
                showIf(view, R.id.edit_server_url, mViewModel.getRegistrationType() != RegistrationType.CLOUD);
                if (mViewModel.getServerUrl() != null) {
                    editServerUrl.setText(mViewModel.getServerUrl());
                }
                view.findViewById(R.id.btn_register).setOnClickListener(v -> registerWithToken(editServerUrl, editToken));
                // The URL is checked and stored in the view model before moving to the login
                // screen; an empty URL shows an error and the screen stays put.
                view.findViewById(R.id.btn_login_register).setOnClickListener(v -> {
                    if (readServerUrl(editServerUrl) != null) {
                        ((ActionCallbacks) requireActivity()).actionCallback(RegistrationViewEnum.REGISTRATION_LOGIN_VIEW);
                    }
                });
                // A deep link fills both fields and starts registration once without a tap; the
                // savedInstanceState check keeps it from repeating on recreation.
                if (hasDeepLink && savedInstanceState == null) {
                    editServerUrl.setText(deepLinkUrl);
                    editToken.setText(deepLinkToken);
                    registerWithToken(editServerUrl, editToken);
                }
                break;
            case V4_USER_CREDENTIALS:
                view.findViewById(R.id.view_v4_credentials).setVisibility(View.VISIBLE);
                // The URL and user name are trimmed, but the password is passed exactly as typed.
                view.findViewById(R.id.btn_v4_register).setOnClickListener(v -> registerWithCredentials(
                        ((EditText) view.findViewById(R.id.edit_v4_server_url)).getText().toString().trim(),
                        ((EditText) view.findViewById(R.id.edit_v4_username)).getText().toString().trim(),
                        ((EditText) view.findViewById(R.id.edit_v4_password)).getText().toString()));
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed only between onStart and onStop, so certificate events raised while the
        // screen is not started open no dialog from it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * A server certificate to trust or reject while registering: asks the user (on the calling
     * connection's thread, which waits for the answer).
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(EventPublisherEvent event) {
        Activity activity = getActivity();
        // only the token screen connects to the server with the app's own certificate check
        if (mViewEnum == RegistrationViewEnum.TOKEN_VIEW && activity != null && isResumed()) {
            // The close callback ignores its argument; on any other screen, or when detached or
            // not resumed, no dialog is shown for the event.
            TrustDialogUtil.trustSSLCertificate(activity, event, dialogClosed -> {
            }, getParentFragmentManager());
        }
    }

    private void showIf(View view, int id, boolean visible) {
        view.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private String getCloudUrl() {
        // Visitor Control and its Lite edition use the VM cloud URL extra, and every other
        // application uses the NET one; the application type extra must hold a valid Application
        // name.
        Application application = Application.valueOf(mExtras.getString(RegistrationActivity.INTENT_APPLICATION_TYPE));
        boolean isVisitorApp = application == Application.VISITOR_CONTROL || application == Application.VISITOR_CONTROL_LITE;
        return mExtras.getString(isVisitorApp ? RegistrationActivity.INTENT_VM_CLOUD_URL : RegistrationActivity.INTENT_NET_CLOUD_URL);
    }

    private void chooseType(RegistrationType type, String serverUrl, RegistrationViewEnum nextView) {
        mViewModel.setRegistrationType(type);
        // The URL is overwritten on every choice, so choosing on-premises after cloud leaves no
        // stale cloud URL behind.
        mViewModel.setServerUrl(serverUrl);
        ((ActionCallbacks) requireActivity()).actionCallback(nextView);
    }

    /**
     * @return the server URL of this registration, or null (with the error shown) when none is given
     */
    private String readServerUrl(EditText editServerUrl) {
        // For cloud the field is ignored and the cloud URL from the extras is used; otherwise the
        // trimmed field text is used. A null or empty value shows the error and returns null, and
        // any other value is also stored in the view model.
        String serverUrl = mViewModel.getRegistrationType() == RegistrationType.CLOUD ? getCloudUrl() : editServerUrl.getText().toString().trim();
        if (serverUrl == null || serverUrl.isEmpty()) {
            showError(getString(R.string.server_url_empty));
            return null;
        }
        mViewModel.setServerUrl(serverUrl);
        return serverUrl;
    }

    private void registerWithToken(EditText editServerUrl, EditText editToken) {
        // The URL is checked first, so with both fields empty only the URL error shows.
        String serverUrl = readServerUrl(editServerUrl);
        String token = editToken.getText().toString().trim();
        if (serverUrl == null) {
            return;
        }
        if (token.isEmpty()) {
            showError(getString(R.string.registration_token_empty));
            return;
        }
        new TokenRegistrationTask(serverUrl, token).execute();
    }

    private void registerWithCredentials(String serverUrl, String userName, String password) {
        // Only the URL is checked here; an empty user name or password is sent to the server as it
        // is.
        if (serverUrl.isEmpty()) {
            showError(getString(R.string.server_url_empty));
            return;
        }
        new V4RegistrationTask(serverUrl, userName, password).execute();
    }

    private void showError(String error) {
        mTextError.setText(error);
        // Null hides the error line, which is how the tasks clear an earlier message before
        // starting.
        mTextError.setVisibility(error == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Both extras are always set: an empty URI means no v4 database file, and standalone is true
     * only for the standalone choices, false after a server registration.
     */
    private void finishRegistration(String v4DbFileUri, boolean standalone) {
        Intent data = new Intent();
        data.putExtra(RegistrationActivity.INTENT_FLAG_V4_DB_FILE_URI, v4DbFileUri);
        data.putExtra(RegistrationActivity.INTENT_STANDALONE_MODE, standalone);
        requireActivity().setResult(RegistrationActivity.RESULT_REGISTER_OK, data);
        requireActivity().finish();
    }

    private class TokenRegistrationTask extends AsyncTaskExecutorService<Void, Void, NCheckResponse<DeviceView>> {
        private final String serverUrl;
        private final String token;
        /**
         * The application context is taken when the task is created on the main thread, so the
         * background work does not depend on the fragment staying attached.
         */
        private final android.content.Context context = requireContext().getApplicationContext();

        TokenRegistrationTask(String serverUrl, String token) {
            this.serverUrl = serverUrl;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            showError(null);
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected NCheckResponse<DeviceView> doInBackground(Void unused) {
            try {
                // The new device is described with the app version and application type from the
                // extras and an empty list of id data subtypes.
                Device device = DeviceSettings.getNewDevice(mExtras.getString(RegistrationActivity.INTENT_VERSION_NAME),
                        Application.valueOf(mExtras.getString(RegistrationActivity.INTENT_APPLICATION_TYPE)), new IdDataSubType[]{});
                return DeviceControllerUtil.registerDevice(context, "https://" + serverUrl, token, device,
                        AppSettings.getPublicKey(context), AppSettings.getCertificateSignatures(context));
            } catch (Exception e) {
                LoggerUtil.log(LOG_TAG, "Exception on device registration", e);
                // Any exception, not only a timeout, is reported as SOCKET_TIMEOUT, which
                // onPostExecute shows as a connection failure.
                return new NCheckResponse<>(NCheckResponseStatus.SOCKET_TIMEOUT, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(NCheckResponse<DeviceView> response) {
            // The result is dropped if the fragment was removed while the request ran, because its
            // views and activity are gone.
            if (!isAdded()) {
                return;
            }
            mProgress.setVisibility(View.GONE);
            if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                // DeviceControllerUtil has stored the connection settings and the device
                finishRegistration("", false);
            } else if (response.getStatusCode() == NCheckResponseStatus.INVALID_TOKEN || response.getStatusCode() == NCheckResponseStatus.TOKEN_EXPIRED) {
                showError(getString(R.string.registration_token_invalid));
            } else if (response.getStatusCode() == NCheckResponseStatus.SOCKET_TIMEOUT) {
                showError(getString(R.string.can_not_connect_with_the_server));
            } else {
                // Other failures show the server's status description, or the status name when
                // there is none; invalid and expired tokens share a single message above.
                showError(getString(R.string.device_registration_failed, response.getStatusDescription() != null
                        ? response.getStatusDescription() : String.valueOf(response.getStatusCode())));
            }
        }
    }

    private class V4RegistrationTask extends AsyncTaskExecutorService<Void, Void, String> {
        private final String serverUrl;
        private final String userName;
        private final String password;
        private final android.content.Context context = requireContext().getApplicationContext();

        V4RegistrationTask(String serverUrl, String userName, String password) {
            this.serverUrl = serverUrl;
            this.userName = userName;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            showError(null);
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void unused) {
            try {
                // Registers with the v4 server using the entered credentials, the Android ID as
                // the identifier and the manufacturer plus model as the name; a null Android ID
                // becomes the text "null".
                new V4DeviceControllerUtil(context, serverUrl, "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), userName, password)
                        .RegisterDevice(null, userName, password, null, Build.MANUFACTURER + " " + Build.MODEL);
                // Reached only when RegisterDevice returns without throwing, and the null return
                // tells onPostExecute that registration succeeded.
                AppSettings.setRegistrationMode(context, true);
                return null;
            } catch (NCheckAPIException e) {
                LoggerUtil.log(LOG_TAG, "V4 registration failed: " + e.getErrorCode());
                // Server errors show their message, or the error code when there is no message.
                return e.getMessage() != null ? e.getMessage() : String.valueOf(e.getErrorCode());
            } catch (Exception e) {
                LoggerUtil.log(LOG_TAG, "Exception on V4 registration", e);
                // Other exceptions count as a connection failure, and the text comes from the
                // application context because the fragment may be gone.
                return context.getString(R.string.can_not_connect_with_the_server);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (!isAdded()) {
                return;
            }
            mProgress.setVisibility(View.GONE);
            // Success finishes as a server registration with no v4 database file.
            if (error == null) {
                finishRegistration("", false);
            } else {
                showError(error);
            }
        }
    }
}
