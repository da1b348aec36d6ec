/*
 * Runs a fixed chain of startup steps in a background task and shows their progress in three text
 * switchers. The arguments bundle, read in onCreate, chooses which optional steps run, and the
 * host's SplashCallBacks does the real work of each step. Static completion flags are shared by
 * every instance, so a run that stops on failure, pause or dialog resumes from the first
 * unfinished step the next time executeStartupCheck is called. On failure, currentStatus names the
 * step that stopped, and onPostExecute picks the reaction: a message, the registration activity, a
 * permission request, a migration or encryption dialog, or a timed network retry.
 */
package com.pelnenor.splashutils.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.callback.DataServiceCallBacks;
import com.pelnenor.commonutils.dialog.StorageMigrationDialogFragment;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.commonutils.util.AsyncTaskExecutorService;
import com.pelnenor.commonutils.util.DeepLinkUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.FileUtils;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.registrationutils.activity.RegistrationActivity;
import com.pelnenor.splashutils.R;
import com.pelnenor.splashutils.util.StartUpState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as the callback target for both the storage migration dialog and the encryption key dialog,
 * and each of those reports back here to restart or end startup.
 */
public class SplashFragment extends Fragment implements StorageMigrationDialogFragment.MigrationCompleteCallbacks, EncryptionKeyFragment.EncryptionKeyFragmentCallback {

    /**
     * Keys of the arguments bundle read in onCreate; several of them are also reused as extra
     * names on the intent built by registerDevice.
     */
    private static final String LOG_TAG = SplashFragment.class.getSimpleName();
    public static final String DO_NCHECK5_DATA_FOLDER_MIGRATION = "DO_NCHECK5_DATA_FOLDER_MIGRATION";
    public static final String APP_NAME = "APP_NAME";
    public static final String DO_V4_DB_MIGRATION = "DO_V4_DB_MIGRATION";
    public static final String DO_LICENSE_CHECK = "DO_LICENSE_CHECK";
    public static final String DO_MATCHING_INITIALIZE = "DO_MATCHING_INITIALIZE";
    public static final String DO_BIOMETRIC_INITIALIZE = "DO_BIOMETRIC_INITIALIZE";
    public static final String DO_ENCRYPTION_CHECK = "DO_ENCRYPTION_CHECK";
    public static final String APP_VERSION = "APP_VERSION";
    public static final String NCHECK5_DATA_FOLDER = "NCHECK5_DATA_FOLDER";
    public static final String NET_CLOUD_URL = "NET_CLOUD_URL";
    public static final String CN_CLOUD_URL = "CN_CLOUD_URL";
    public static final String CLOUD_ENABLED = "CLOUD_ENABLED";
    public static final String ON_PREMISES_ENABLED = "ON_PREMISES_ENABLED";
    public static final String STANDALONE_ENABLED = "STANDALONE_ENABLED";
    public static final String MIN_SERVER_VERSION = "MIN_SERVER_VERSION";
    public static final String V4_REGISTRATION_ENABLE = "V4_REGISTRATION_ENABLE";
    /**
     * The argument key is "INTENT_VM_CLOUD_URL", but registerDevice sends this value under the
     * literal extra name "VM_CLOUD_URL", so the two names differ.
     */
    public static final String VM_CLOUD_URL = "INTENT_VM_CLOUD_URL";
    /**
     * Passed to ActivityCompat.requestPermissions with the activity, so the answer arrives in that
     * activity's onRequestPermissionsResult under code 1.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1;
    public static final String INTENT_SCHEME = "SCHEME";
    public static final String INTENT_HOST = "HOST";
    public static final String APPLICATION_TYPE = "APPLICATION_TYPE";
    /**
     * The title names the current stage, the description gives the sub-step and is hidden for
     * single-line stages, and the info line carries failure text.
     */
    private TextSwitcher textStatusTitle, textStatusDescription, textStatusInfo;
    private Button btnAction;

    /**
     * Filled from the arguments in onCreate; without arguments the strings stay null and the
     * booleans stay false.
     */
    private String appName, appVersion, ncheck5DataFolderName, netCloudUrl, cnCloudUrl, minServerVersion;
    private boolean cloudEndabled, onPremisesEnabled, standaloneEnabled, doNCheck5DataFolderMigration, doV4DBMigration, doLicenseCheck, doMatchingInitialize, doBiometricInitialize, doEncryptionCheck, v4RegistrationEnabled;
    private String vmCloudUrl;
    private String mStrScheme, mStrHost;

    /**
     * Static, so they outlive this fragment and are seen by every instance. A true flag makes
     * doInBackground skip that step. resetStartupTask clears most of them, while compactDB works
     * the other way round: true means a compaction is still pending.
     */
    private static boolean licesnseObtained, mainControllerInitialized, registrationChecked
            , deviceSettingsInitialized, dataServiceInitialized, deviceInitialized, encryptionChecked, v4DbMigration, matchingInitilized, locationServiceInitialized, compactDB;
    /**
     * Gates onResume. It is cleared when registration is backed out of or the storage migration
     * dialog is open, and set again when those flows report back.
     */
    private boolean doStartupCheckOnResume = true;
    /**
     * One-shot 10-second retry timer. It is started only after a network failure and is cancelled
     * in onPause and by the retry button.
     */
    private CountDownTimer countDownTimer;
    private SplashCallBacks splashCallBacks;
    private StartUpState startUpState;
    private StartupChecks startupChecks;
    /**
     * Must be registered in onCreate, because registerForActivityResult has to be called before
     * the fragment is started. Results arrive through the lambda built there.
     */
    private ActivityResultLauncher<Intent> registerDeviceActivityLouncher;
    /**
     * Set from the registration result; it is null when that result carried an empty URI string.
     */
    private Uri v4DbUri;
    private Application applicationType;
    /**
     * Set by the registration result. While true, the registration step passes without asking the
     * host and the data service is started in standalone mode. It is cleared after the data
     * service starts and again in onViewCreated.
     */
    private boolean requestStandaloneMode;

    /**
     * Implemented by StartupChecks and handed to the host's validateLicense,
     * dataServiceInitialized and migrateV4DataBase, so the host can report sub-steps. stage
     * becomes the title group and status becomes the detail and the failure status.
     */
    public interface ProgressUpdateCallBack {
        void updateProgress(int stage, int status);
    }

    public interface ActionButtonCallback {
        void actionButtonCallback();
    }

    /**
     * Implemented by the host. For each boolean method, true lets the step pass and false stops
     * the run at that step. Most are called from doInBackground; startupCheckCompleted comes from
     * onPostExecute, unRegisterDevice from onResume, and toggleNavigationBar from a tap.
     */
    public interface SplashCallBacks {
        /**
         * Receives the running task as DataServiceCallBacks, so progress reported through
         * initialization(percentage) updates the description line.
         */
        boolean initializeMatching(DataServiceCallBacks dataServiceCallBacks);

        boolean initializeBiometricClient();

        boolean deviceSettingsInitialized();

        boolean changePassword(final String oldPassword, final boolean force);

        boolean validateLicense(ProgressUpdateCallBack progressUpdateCallBack);

        void openLicenseManager();

        /**
         * The host fills both empty lists. permissionsNeeded holds names listed in the explanation
         * dialog, and permissionsList holds the permission strings that are then requested.
         */
        boolean permissionsGranted(List<String> permissionsNeeded, List<String> permissionsList);

        /**
         * isStandalone is requestStandaloneMode, which is true only right after a registration
         * that chose standalone mode.
         */
        boolean dataServiceInitialized(boolean isStandalone, ProgressUpdateCallBack progressUpdateCallBack);

        boolean isDeviceRegistered();

        void unRegisterDevice();

        boolean validDBPassword();

        boolean compactDatabase();

        /**
         * Receives -1 before the permission check, then APP_INITIALIZING, the literal 5 after the
         * data service starts, COMPACT_DATABASE and VALIDATING_LICENCE as those steps pass.
         */
        void updateDrawerOnStartupCheck(int status);

        void startupCheckCompleted();

        /**
         * The file is a temporary copy that migrateToV5fromV4 deletes once this call returns, so
         * the host must finish with it inside the call.
         */
        boolean migrateV4DataBase(File file, ProgressUpdateCallBack progressUpdateCallBack);

        void toggleNavigationBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing boolean key reads as false and a missing string key as null. minServerVersion
        // alone falls back to "", so the registration intent always carries a non-null value for
        // it.
        if(getArguments() != null){
            appName = getArguments().getString(APP_NAME);
            appVersion = getArguments().getString(APP_VERSION);
            ncheck5DataFolderName = getArguments().getString(NCHECK5_DATA_FOLDER);
            netCloudUrl = getArguments().getString(NET_CLOUD_URL);
            cnCloudUrl =  getArguments().getString(CN_CLOUD_URL);
            cloudEndabled = getArguments().getBoolean(CLOUD_ENABLED);
            onPremisesEnabled = getArguments().getBoolean(ON_PREMISES_ENABLED);
            standaloneEnabled = getArguments().getBoolean(STANDALONE_ENABLED);
            vmCloudUrl = getArguments().getString(VM_CLOUD_URL);
            minServerVersion = getArguments().getString(MIN_SERVER_VERSION) == null ? "" : getArguments().getString(MIN_SERVER_VERSION);
            mStrHost = getArguments().getString(INTENT_HOST);
            mStrScheme = getArguments().getString(INTENT_SCHEME);
            doNCheck5DataFolderMigration = getArguments().getBoolean(DO_NCHECK5_DATA_FOLDER_MIGRATION, false);
            doV4DBMigration = getArguments().getBoolean(DO_V4_DB_MIGRATION, false);
            doLicenseCheck = getArguments().getBoolean(DO_LICENSE_CHECK, false);
            doMatchingInitialize = getArguments().getBoolean(DO_MATCHING_INITIALIZE, false);
            doBiometricInitialize = getArguments().getBoolean(DO_BIOMETRIC_INITIALIZE, false);
            doEncryptionCheck = getArguments().getBoolean(DO_ENCRYPTION_CHECK, false);
            v4RegistrationEnabled = getArguments().getBoolean(V4_REGISTRATION_ENABLE, false);
            applicationType = (Application) getArguments().getSerializable(APPLICATION_TYPE);
        }

        // startUpState has to be set through newInstance or setStartUpState before onCreate runs.
        // STARTUP_CHECK clears every completion flag so all steps run again. COMPACT_DB only
        // queues a compaction and re-runs matching, keeping the other steps done. Any other state
        // leaves the flags as they were.
        if(startUpState == StartUpState.STARTUP_CHECK) {
            resetStartupTask();
        } else if(startUpState == StartUpState.COMPACT_DB) {
            resetCompactDBTask();
        }
        // RESULT_REGISTER_BACK closes the activity and keeps onResume from starting another check.
        // RESULT_REGISTER_OK carries the chosen mode: an empty URI string means there is no v4
        // database to migrate. The data service, matching and encryption flags are cleared so
        // those steps run again under the new mode on the next resume.
        registerDeviceActivityLouncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result != null) {
                        if (result.getResultCode() == RegistrationActivity.RESULT_REGISTER_BACK) {
                            doStartupCheckOnResume = false;
                            // Backing out of registration ends the hosting activity rather than
                            // showing the splash without a registered device.
                            getActivity().finish();
                        } else if(result.getResultCode() == RegistrationActivity.RESULT_REGISTER_OK){
                            if(result.getData() != null) {
                                String v4DBUri = result.getData().getStringExtra("v4_DB_FILE_URI");
                                requestStandaloneMode = result.getData().getBooleanExtra("IS_STANDALONE_MODE", false);
                                v4DbMigration = v4DBUri.length() > 0;
                                v4DbUri = v4DBUri.length() > 0 ? Uri.parse(v4DBUri) : null;
                                dataServiceInitialized = false;
                                matchingInitilized = false;
                                encryptionChecked = false;
                                doStartupCheckOnResume = true;
                            }
                        }
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The switchers need factories before any setText call, and onProgressUpdate calls setText
        // on them, so a task must not publish before this method has run.
        textStatusTitle = view.findViewById(R.id.text_status_title);
        textStatusDescription = view.findViewById(R.id.text_status_description);
        textStatusInfo = view.findViewById(R.id.text_status_info);
        btnAction = view.findViewById(R.id.btn_action);
        // Each factory builds the TextViews that its switcher alternates between. getDimension
        // already returns pixels, so COMPLEX_UNIT_PX applies the dimension without scaling it a
        // second time.
        textStatusTitle.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView tv = new TextView(getActivity());
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.splash_status_title));
                tv.setGravity(Gravity.START);
                return tv;
            }
        });
        textStatusDescription.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView tv = new TextView(getActivity());
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.splash_status_desc));
                tv.setGravity(Gravity.START);
                return tv;
            }
        });
        // The info line is not bold and uses the expressive colour, which sets failure text apart
        // from the progress lines.
        textStatusInfo.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView tv = new TextView(getActivity());
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.splash_status_desc));
                tv.setGravity(Gravity.START);
                tv.setTextColor(getResources().getColor(R.color.expressive));
                return tv;
            }
        });
        // A tap anywhere on the main view asks the host to show or hide the navigation bar.
        view.findViewById(R.id.view_main).setOnClickListener(v -> {
            if(splashCallBacks != null) {
                splashCallBacks.toggleNavigationBar();
            }
        });

        // Total 10000 ms with 1000 ms ticks. onTick does nothing, so only onFinish matters: ten
        // seconds after start it shows a retry toast and runs checkNetwork.
        countDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.retrying, getActivity());
                checkNetwork();
            }
        };
        requestStandaloneMode = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new StartupChecks starts on each resume unless a pending flow cleared the gate. In
        // UNREGISTER state no check runs; the host's unRegisterDevice is called instead on every
        // resume.
        if(doStartupCheckOnResume && startUpState != StartUpState.UNREGISTER) {
            executeStartupCheck();
        }
        if(startUpState == StartUpState.UNREGISTER) {
            if(splashCallBacks != null) {
                splashCallBacks.unRegisterDevice();
            }
        }
    }

    @Override
    public void onPause() {
        // A running check stops at its next isCancelling check, and a pending network retry is
        // dropped. The static flags keep finished steps, so the check started on resume continues
        // from the first unfinished one.
        if(startupChecks != null) {
            startupChecks.cancel();
        }
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Cancelling before super.onPause stops the task and timer while the view is still
        // attached.
        super.onPause();
    }

    /**
     * Records the folder migration in AppSettings with true, the same value a completed migration
     * writes. It then restarts the check at once instead of waiting for onResume.
     */
    @Override
    public void migrationCancelled() {
        doStartupCheckOnResume = true;
        AppSettings.setDataFolderMigration(getActivity(), true);
        executeStartupCheck();
    }

    @Override
    public void migrationCompleted(boolean migrationResult) {
        doStartupCheckOnResume = true;
        // The result only selects the toast level and text; both outcomes continue startup the
        // same way.
        EventToast.showToast(migrationResult ? EventToast.EventToastLevel.INFO : EventToast.EventToastLevel.ERROR
                    , migrationResult ? R.string.storage_migration_success : R.string.storage_migration_failed, getActivity());
        AppSettings.setDataFolderMigration(getActivity(), true);
        executeStartupCheck();
    }

    /**
     * Cancelling the encryption key dialog closes the hosting activity, so startup cannot go on
     * without a valid key.
     */
    @Override
    public void canceled() {
        getActivity().finish();
    }

    @Override
    public void keyUpdated() {
        // starts executing from validating database password
        executeStartupCheck();
    }

    /**
     * Forwards the encryption dialog's request to the host; without a host it reports failure with
     * false.
     */
    @Override
    public boolean changePassword(final String oldPassword, final boolean force) {
        if(splashCallBacks != null) {
            return splashCallBacks.changePassword(oldPassword, force);
        }
        return false;
    }

    /**
     * A single run of the startup chain. executeStartupCheck creates a new instance each time.
     * Steps run in a fixed order, each guarded by its static flag and followed by an isCancelling
     * check. A step that fails returns false with currentStatus naming it, for onPostExecute to
     * handle.
     */
    public class StartupChecks extends AsyncTaskExecutorService<Void, Integer, Boolean> implements ProgressUpdateCallBack, DataServiceCallBacks {

        /**
         * Status codes. The same numbers are used as the stage (values[0]), the detail (values[1])
         * and currentStatus. All values are distinct, so one switch can key on any of them.
         */
        public static final int APP_INITIALIZING = 1;
        public static final int VALIDATING_LICENCE = 2;
        public static final int CHECKING_REGISTRATION_STATUS = 5;
        public static final int SUCCESS = 6;
        public static final int DATA_SERVICE_INITIALIZE = 7;
        public static final int INITIALIZE_DEVICE_SETTINGS = 8;
        public static final int PERMISSIONS = 11;
        public static final int PREPARE_DIRECTORIES = 12;
        public static final int NCHECK5_DATA_MIGRATION = 23;
        public static final int CHECKING_LICENSE = 20;
        public static final int OBTAINING_LICENSES = 21;
        public static final int CHECKING_NETWORK = 22;
        public static final int ENCRYPTION = 24;
        public static final int ENCRYPTION_PASSWORD_CHECK = 25;
        public static final int ENCRYPTION_DEFAULT_PASSWORD_WARNING = 26;
        public static final int V4_DB_MIGRATION = 27;
        public static final int V4_DB_MIGRATION_SUCCESS = 28;
        public static final int V4_DB_MIGRATION_FAIL = 29;
        public static final int INITIALIZE_MATCHING = 30;
        public static final int INITIALIZE_BIOMETRIC_CLIENT = 31;
        public static final int STANDALONE_REGISTRATION_FAIL = 32;
        public static final int STANDALONE_REGISTRATION_SUCCESS = 33;
        public static final int PREPARING_V4_DATA = 34;
        public static final int DATASERVICE_INITIALIZATION_SUCCESS = 36;
        public static final int WRITING_DATABASE = 35;
        public static final int CANCELLED = 37;
        public static final int COMPACT_DATABASE = 38;
        public static final int START_LOCATION_SERVICE = 39;
        public static final int APPLICATION_RESTART_MESSAGE_ON_OBTAIN_FAIL = 40;
        public static final int START_KIOSK = 41;
        public static final int EXIT_KIOSK = 42;

        /**
         * The last step this run entered, read by onPostExecute after a failure. The initial 0
         * matches no case there, so a failure before any status was set shows nothing.
         */
        private int currentStatus;
        /**
         * Created only in the permission step when a host is set, and read by onPostExecute only
         * when that step failed.
         */
        private List<String> permissionsNeeded, permissionsList;

        public StartupChecks() {
            currentStatus = 0;
        }
        @Override
        protected Boolean doInBackground(Void params) {

            //device settings need to be initialized before anything else
            if(!deviceSettingsInitialized) {
                // currentStatus is set before calling the host so that a false result is reported
                // as this step. The same order is kept in the later steps.
                currentStatus = INITIALIZE_DEVICE_SETTINGS;
                publishProgress(currentStatus);
                boolean status;
                // Without a host the step counts as passed; every later step treats a null host
                // the same way.
                if (splashCallBacks != null) {
                    status = splashCallBacks.deviceSettingsInitialized();
                } else {
                    status = true;
                }
                if(status) {
                    deviceSettingsInitialized = true;
                } else {
                    return false;
                }
            }
            // CANCELLED has no case in onPostExecute, so a run stopped by onPause ends without any
            // message.
            if(isCancelling()) {
                currentStatus = CANCELLED;
                return false;
            }

            if(!registrationChecked) {
                // Published with a single value; the CHECKING_REGISTRATION_STATUS case in
                // onProgressUpdate does not read values[1].
                publishProgress(CHECKING_REGISTRATION_STATUS);
                currentStatus = CHECKING_REGISTRATION_STATUS;
                boolean status;
                // A registration that just chose standalone mode passes this step without asking
                // the host whether the device is registered.
                if(requestStandaloneMode) {
                    status = true;
                } else {
                    if (splashCallBacks != null) {
                        status = splashCallBacks.isDeviceRegistered();
                    } else {
                        status = true;
                    }
                }
                if(status) {
                    registrationChecked = true;
                } else {
                    return false;
                }
            }
            if(isCancelling()) {
                currentStatus = CANCELLED;
                return false;
            }
            if(!deviceInitialized) {
                if(splashCallBacks != null) {
                    splashCallBacks.updateDrawerOnStartupCheck(-1);
                }
                currentStatus = PERMISSIONS;
                // Two values: the stage APP_INITIALIZING picks the title and PERMISSIONS picks the
                // description line.
                publishProgress(APP_INITIALIZING, PERMISSIONS);
                if(splashCallBacks != null) {
                    permissionsNeeded = new ArrayList<>();
                    permissionsList = new ArrayList<>();
                    // On false, currentStatus stays PERMISSIONS, so onPostExecute explains and
                    // requests the permissions the host listed.
                    if (!splashCallBacks.permissionsGranted(permissionsNeeded, permissionsList)) {
                        return false;
                    }
                }
                if(isCancelling()) {
                    currentStatus = CANCELLED;
                    return false;
                }
                currentStatus = PREPARE_DIRECTORIES;

                if (doNCheck5DataFolderMigration) {
                    currentStatus = NCHECK5_DATA_MIGRATION;
                    publishProgress(APP_INITIALIZING, NCHECK5_DATA_MIGRATION);
                    try {
                        // Runs only for a registered device whose folder migration is not yet
                        // recorded. If the old data folder exists, the run stops as
                        // NCHECK5_DATA_MIGRATION and onPostExecute opens the migration dialog. If
                        // the folder is absent, the storage state is only logged.
                        if (DeviceSettings.isRegistered() && !AppSettings.isDataFolderMigrationCompleted(getActivity())) {
                            boolean ncheck5FolderPresent = AppStorageUtil.isNCheck5DirExist(ncheck5DataFolderName);
                            if (ncheck5FolderPresent) {
                                return false;
                            }
                            LoggerUtil.log(LOG_TAG, AppStorageUtil.readStorage().toString());
                        }
                    } catch (Exception e) {
                        LoggerUtil.log(LOG_TAG, "Excpetion on NCheck5 data folder migration: ", e);
                        return false;
                    }
                }
                if(isCancelling()) {
                    currentStatus = CANCELLED;
                    return false;
                }

                if(splashCallBacks != null) {
                    splashCallBacks.updateDrawerOnStartupCheck(APP_INITIALIZING);
                }
            }
            // Set after the block, so it also becomes true on runs where the block was skipped.
            deviceInitialized = true;

            // When doEncryptionCheck is false, nothing is checked, but encryptionChecked is still
            // set below so later runs skip this step.
            if(!encryptionChecked) {
                if(doEncryptionCheck) {
                    currentStatus = ENCRYPTION_PASSWORD_CHECK;
                    publishProgress(ENCRYPTION, ENCRYPTION_PASSWORD_CHECK);
                    boolean dbPasswordValid;
                    if (splashCallBacks != null) {
                        dbPasswordValid = splashCallBacks.validDBPassword();
                    } else {
                        dbPasswordValid = true;
                    }
                    if (!dbPasswordValid) {
                        // Returns with ENCRYPTION_PASSWORD_CHECK, which makes onPostExecute open
                        // the key dialog asking for the current password.
                        return false;
                    }
                    currentStatus = ENCRYPTION_DEFAULT_PASSWORD_WARNING;
                    publishProgress(ENCRYPTION, ENCRYPTION_DEFAULT_PASSWORD_WARNING);
                    // true stops the run as ENCRYPTION_DEFAULT_PASSWORD_WARNING, and onPostExecute
                    // opens the key dialog in warning state. encryptionChecked stays false, so
                    // keyUpdated repeats this step.
                    boolean openPasswordDialog = AppSettings.showDefaultDbPasswordWarning(getActivity());
                    if (openPasswordDialog) {
                        return false;
                    } else {
                        LoggerUtil.log(LOG_TAG, "Encryption success..");
                    }
                }
            }
            encryptionChecked = true;
            if(isCancelling()) {
                currentStatus = CANCELLED;
                return false;
            }

            if(!dataServiceInitialized) {
                // Published with one value, so onProgressUpdate leaves the description as it was.
                // Sub-statuses come from the host through updateProgress with two values.
                publishProgress(DATA_SERVICE_INITIALIZE);
                boolean isDataServiceInitialized;
                currentStatus = DATA_SERVICE_INITIALIZE;
                if (splashCallBacks != null) {
                    // The host gets this task as ProgressUpdateCallBack. A status it reports, for
                    // example STANDALONE_REGISTRATION_FAIL, replaces currentStatus, so a failure
                    // then shows that specific message instead of the generic one.
                    isDataServiceInitialized = splashCallBacks.dataServiceInitialized(requestStandaloneMode, this);
                    if (isDataServiceInitialized) {
                        // Cleared only on success, so a failed standalone start is attempted again
                        // in standalone mode on the next run.
                        requestStandaloneMode = false;
                        try {
                            // After a successful start, the task thread waits two seconds before
                            // the next step. An interrupt only prints the trace, and the run
                            // continues.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    isDataServiceInitialized = true;
                }
                if (isDataServiceInitialized) {
                    if (splashCallBacks != null)
                        splashCallBacks.updateDrawerOnStartupCheck(5);
                } else {
                    return false;
                }
            }
            dataServiceInitialized = true;
            if(isCancelling()) {
                currentStatus = CANCELLED;
                return false;
            }

            // compactDB is set only by resetCompactDBTask. A failure returns before the flag is
            // cleared below, so the next run compacts again.
            if(compactDB) {
                publishProgress(COMPACT_DATABASE);
                currentStatus = COMPACT_DATABASE;
                boolean compactDBSuccess;
                if (splashCallBacks != null) {
                    compactDBSuccess = splashCallBacks.compactDatabase();
                } else {
                    compactDBSuccess = true;
                }
                if (compactDBSuccess) {
                    if (splashCallBacks != null)
                        splashCallBacks.updateDrawerOnStartupCheck(COMPACT_DATABASE);
                } else {
                    return false;
                }
            }
            compactDB = false;
            if(isCancelling()) {
                currentStatus = CANCELLED;
                return false;
            }

            // Migration runs only when the registration result supplied a database (v4DbMigration)
            // and the arguments enable it. An exception before the result is shown as a failed
            // migration, and the flag is cleared below whatever the outcome, so a failed migration
            // is not retried and does not stop startup.
            if(v4DbMigration && doV4DBMigration) {
                boolean v4DBMigrationSuccess = false;
                // Shows the migration title with the preparing line while the file is copied.
                publishProgress(V4_DB_MIGRATION, PREPARING_V4_DATA);
                //Copy file to local memory
                try {
                    if(v4DbUri != null) {
                        v4DBMigrationSuccess = migrateToV5fromV4();
                        publishProgress(V4_DB_MIGRATION, v4DBMigrationSuccess ? V4_DB_MIGRATION_SUCCESS : V4_DB_MIGRATION_FAIL);
                        Thread.sleep(2000);
                    }
                } catch (Exception e) {
                    // The fail message is published only if success was not reached. When the
                    // exception comes from the sleep after a successful migration, the success
                    // text stays.
                    if (!v4DBMigrationSuccess) publishProgress(V4_DB_MIGRATION, V4_DB_MIGRATION_FAIL);
                }
            }
            v4DbMigration = false;
            if(isCancelling()) {
                currentStatus = CANCELLED;
                return false;
            }

            // Checked on every run while the argument enables it. The host is asked only until a
            // license has been obtained; after that the step passes directly, but the drawer
            // update still runs each time.
            if(doLicenseCheck) {
                boolean licenseValid;
                if(!licesnseObtained && splashCallBacks != null) {
                    // This step sets no currentStatus of its own, so onPostExecute reacts to
                    // whatever status the host last reported through updateProgress, such as
                    // CHECKING_NETWORK or OBTAINING_LICENSES.
                    licenseValid = splashCallBacks.validateLicense(this);
                } else {
                    licenseValid = true;
                }
                if (splashCallBacks != null) {
                    splashCallBacks.updateDrawerOnStartupCheck(VALIDATING_LICENCE);
                }
                if (licenseValid) {
                    licesnseObtained = true;
                } else {
                    return false;
                }
            }
            if(isCancelling()) {
                currentStatus = CANCELLED;
                return false;
            }

            // When doMatchingInitialize is false, matching is not started, but the flag is still
            // set below so later runs skip it. resetCompactDBTask clears the flag so matching runs
            // again after a compaction.
            if(!matchingInitilized) {
                if(doMatchingInitialize) {
                    currentStatus = INITIALIZE_MATCHING;
                    publishProgress(INITIALIZE_MATCHING);
                    boolean matchingInitialized;
                    if (splashCallBacks != null) {
                        matchingInitialized = splashCallBacks.initializeMatching(this);
                    } else {
                        matchingInitialized = true;
                    }
                    if (!matchingInitialized) {
                        return false;
                    }
                }
            }
            matchingInitilized = true;
            if(isCancelling()) {
                currentStatus = CANCELLED;
                return false;
            }

            // The biometric client step is guarded by mainControllerInitialized, the flag set
            // below.
            if(!mainControllerInitialized) {
                if(doBiometricInitialize) {
                    currentStatus = INITIALIZE_BIOMETRIC_CLIENT;
                    publishProgress(INITIALIZE_BIOMETRIC_CLIENT);
                    boolean biometricClientInitialized;
                    if (splashCallBacks != null) {
                        biometricClientInitialized = splashCallBacks.initializeBiometricClient();
                    } else {
                        biometricClientInitialized = true;
                    }
                    if (!biometricClientInitialized) {
                        return false;
                    }
                }
            }
            mainControllerInitialized = true;
            // Kiosk states only change the title; the run still returns true and hands over to the
            // host.
            if(startUpState == StartUpState.START_KIOSK) {
                publishProgress(START_KIOSK);
            }
            if(startUpState == StartUpState.EXIT_KIOSK) {
                publishProgress(EXIT_KIOSK);
            }
            // getOffset returns milliseconds, so dividing by 1000 logs seconds; for example an
            // offset of 19800000 ms logs 19800.
            LoggerUtil.log(LOG_TAG, "StartupChecks.doInBackGround timezone " + TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000);
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            switch (values[0]) {
                case APP_INITIALIZING:
                    textStatusTitle.setText(getString(R.string.application_initializing));
                    textStatusDescription.setVisibility(View.VISIBLE);
                    switch (values[1]) {
                        case NCHECK5_DATA_MIGRATION:
                            textStatusDescription.setText(getString(R.string.migration_ncheck5_data_folder));
                            break;
                        case PERMISSIONS:
                            textStatusDescription.setText(getString(R.string.checking_permissions));
                            break;
                        case PREPARE_DIRECTORIES:
                            textStatusDescription.setText(getString(R.string.prepare_directories));
                            break;
                        default:
                            break;
                    }
                    break;
                // doInBackground never publishes this stage itself; it arrives only through
                // updateProgress from the host's license validation.
                case VALIDATING_LICENCE:
                    textStatusTitle.setText(getString(R.string.validating_license));
                    textStatusDescription.setVisibility(View.VISIBLE);
                    switch (values[1]) {
                        case CHECKING_LICENSE:
                            textStatusDescription.setText(getString(R.string.checking_licnese));
                            break;
                        case OBTAINING_LICENSES:
                            textStatusDescription.setText(getString(R.string.obtaining_license));
                            break;
                        case CHECKING_NETWORK:
                            textStatusDescription.setText(getString(R.string.checking_netwrok));
                            break;
                        default:
                            break;
                    }
                    break;
                case CHECKING_REGISTRATION_STATUS:
                    textStatusTitle.setText(getString(R.string.checking_registration_status));
                    textStatusDescription.setVisibility(View.GONE);
                    break;
                case DATA_SERVICE_INITIALIZE:
                    textStatusTitle.setText(getString(R.string.initializing_data_service));
                    textStatusDescription.setVisibility(View.VISIBLE);
                    if(values.length > 1) {
                        switch (values[1]) {
                            case DATASERVICE_INITIALIZATION_SUCCESS:
                                textStatusDescription.setText(getString(R.string.data_service_initialized));
                                break;
                            case STANDALONE_REGISTRATION_FAIL:
                                textStatusDescription.setText(getString(R.string.standalone_mode_registration_fail));
                                break;
                            case STANDALONE_REGISTRATION_SUCCESS:
                                textStatusDescription.setText(getString(R.string.standalone_mode_registration_success));
                                break;
                            default:
                                // A detail code this stage does not know clears the line instead
                                // of leaving stale text.
                                textStatusDescription.setText("");
                                break;
                        }
                    }
                    break;
                case INITIALIZE_DEVICE_SETTINGS:
                    textStatusTitle.setText(getString(R.string.initializing_device_settings));
                    textStatusDescription.setVisibility(View.GONE);
                    break;
                case ENCRYPTION:
                    textStatusTitle.setText(getString(R.string.checking_database_encryption));
                    textStatusDescription.setVisibility(View.VISIBLE);
                    switch (values[1]) {
                        case ENCRYPTION_PASSWORD_CHECK:
                            textStatusDescription.setText(getString(R.string.checking_database_password));
                            break;
                        case ENCRYPTION_DEFAULT_PASSWORD_WARNING:
                            textStatusDescription.setText(getString(R.string.checking_default_password));
                            break;
                        default:
                            break;
                    }
                    break;
                case V4_DB_MIGRATION:
                    textStatusTitle.setText(getString(R.string.migrating_v4_database));
                    textStatusDescription.setVisibility(View.VISIBLE);
                    switch (values[1]) {
                        case V4_DB_MIGRATION_SUCCESS:
                            textStatusDescription.setText(getString(R.string.v4_migration_succes));
                            break;
                        case V4_DB_MIGRATION_FAIL:
                            textStatusDescription.setText(getString(R.string.v4_migration_fail));
                            break;
                        case PREPARING_V4_DATA:
                            textStatusDescription.setText(getString(R.string.oreparing_v4_data));
                            break;
                        // doInBackground never publishes this detail itself; it is reported
                        // through updateProgress from the host's migrateV4DataBase.
                        case WRITING_DATABASE:
                            textStatusDescription.setText(getString(R.string.migrating_to_v5));
                            break;
                        default:
                            break;
                    }
                    break;
                case INITIALIZE_MATCHING:
                    textStatusTitle.setText(getString(R.string.initialzing_matching));
                    textStatusDescription.setVisibility(View.GONE);
                    break;
                case INITIALIZE_BIOMETRIC_CLIENT:
                    textStatusTitle.setText(getString(R.string.initializeing_biometric_capturing));
                    textStatusDescription.setVisibility(View.GONE);
                    break;
                case COMPACT_DATABASE:
                    textStatusTitle.setText(getString(R.string.compacting_data_base));
                    textStatusDescription.setVisibility(View.GONE);
                    break;
                case START_LOCATION_SERVICE:
                    textStatusTitle.setText(getString(R.string.start_location_service));
                    textStatusDescription.setVisibility(View.GONE);
                    break;
                case START_KIOSK:
                    textStatusTitle.setText(getString(R.string.start_kiosk));
                    textStatusDescription.setVisibility(View.GONE);
                    break;
                case EXIT_KIOSK:
                    textStatusTitle.setText(getString(R.string.exit_kiosk));
                    textStatusDescription.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            textStatusDescription.setVisibility(View.GONE);
            if(success) {
                if(splashCallBacks != null) {
                    splashCallBacks.startupCheckCompleted();
                }
            } else {
                textStatusInfo.setText("");
                EncryptionKeyFragment encryptionKeyFragment;
                switch (currentStatus) {
                    case CHECKING_REGISTRATION_STATUS:
                        textStatusInfo.setText(getString(R.string.device_is_not_registered));
                        // Opens the registration activity. Its result, handled by the launcher
                        // callback in onCreate, decides whether onResume checks again or the
                        // activity closes.
                        registerDevice(false);
                        break;
                    case INITIALIZE_DEVICE_SETTINGS:
                        textStatusInfo.setText(getString(R.string.failed_to_initialize_device_Settings));
                        break;
                    case PERMISSIONS:
                        // Builds one message from the names, e.g. ["Camera", "Storage"] gives "You
                        // need to grant access to Camera, Storage".
                        if (permissionsNeeded.size() > 0) {
                            StringBuilder message = new StringBuilder("You need to grant access to " + permissionsNeeded.get(0));
                            for (int i = 1; i < permissionsNeeded.size(); i++)
                                message.append(", ").append(permissionsNeeded.get(i));
                            // The dialog cannot be dismissed, so the user has to choose: Ok
                            // requests every permission in permissionsList, and Cancel closes the
                            // activity.
                            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(message.toString())
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", (dialog12, which) -> {
                                        ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[0]),
                                                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                                    })
                                    .setNegativeButton("Cancel", (dialog1, which) -> {
                                        dialog1.cancel();
                                        getActivity().finish();
                                    }).create();
                            dialog.show();
                        } else {
                            // With no names to explain, the permissions are requested directly.
                            ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[0]),
                                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                        }
                        break;
                    case DATA_SERVICE_INITIALIZE:
                        textStatusInfo.setText(getString(R.string.failed_to_initialie_dataservice));
                        break;
                    case NCHECK5_DATA_MIGRATION:
                        // The dialog reports through migrationCancelled or migrationCompleted,
                        // which restart the check themselves. The resume gate is cleared so no
                        // second run starts meanwhile.
                        StorageMigrationDialogFragment fragment = new StorageMigrationDialogFragment(ncheck5DataFolderName, SplashFragment.this);
                        fragment.setCancelable(false);
                        fragment.show(getActivity().getSupportFragmentManager(), "StorageMigration");
                        doStartupCheckOnResume = false;
                        break;
                    case CHECKING_NETWORK:
                        // Two ways to retry: the button retries at once and stops the timer, or
                        // the timer started below retries on its own after ten seconds.
                        setActionButtonClickListner(() -> {
                            checkNetwork();
                            countDownTimer.cancel();
                        });
                        btnAction.setText(R.string.retry);
                        btnAction.setVisibility(View.VISIBLE);
                        textStatusInfo.setText(getString(R.string.check_network_connectivity));
                        countDownTimer.start();
                        break;
                    case ENCRYPTION_PASSWORD_CHECK:
                        // The current-password state follows a failed password check. Both dialogs
                        // report back through keyUpdated, canceled or changePassword.
                        encryptionKeyFragment = new EncryptionKeyFragment(EncryptionKeyFragment.DIALOG_STATE_CURRENT_PASSWORD, netCloudUrl, cnCloudUrl);
                        encryptionKeyFragment.setCallback(SplashFragment.this);
                        encryptionKeyFragment.setCancelable(false);
                        encryptionKeyFragment.show(getActivity().getSupportFragmentManager(), "LOGIN");
                        break;
                    case ENCRYPTION_DEFAULT_PASSWORD_WARNING:
                        encryptionKeyFragment = new EncryptionKeyFragment(EncryptionKeyFragment.DIALOG_STATE_DEFAULT_PASSWORD_WARNING, netCloudUrl, cnCloudUrl);
                        encryptionKeyFragment.setCallback(SplashFragment.this);
                        encryptionKeyFragment.setCancelable(false);
                        encryptionKeyFragment.show(getActivity().getSupportFragmentManager(), "LOGIN");
                        break;
                    case INITIALIZE_MATCHING:
                        textStatusInfo.setText(getString(R.string.failed_to_initialzie_matching));
                        break;
                    case INITIALIZE_BIOMETRIC_CLIENT:
                        textStatusInfo.setText(getString(R.string.failed_to_initialize_biomeitrc_client));
                        break;
                    case CHECKING_LICENSE:
                        if (splashCallBacks != null) {
                            // The host opens its license manager; no message is shown here.
                            splashCallBacks.openLicenseManager();
                        }
                        break;
                    case OBTAINING_LICENSES:
                        textStatusInfo.setText(getString(R.string.failed_to_obtain));
                        break;
                    case APPLICATION_RESTART_MESSAGE_ON_OBTAIN_FAIL:
                        textStatusInfo.setText(getString(R.string.request_restart_on_license_obtain_fail));
                        // The button opens the system details screen for this app's own package,
                        // built as a "package" URI from the package name.
                        setActionButtonClickListner(() -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        });
                        btnAction.setText(R.string.open_app_info);
                        btnAction.setVisibility(View.VISIBLE);
                        break;
                    case STANDALONE_REGISTRATION_FAIL:
                        textStatusInfo.setText(getString(R.string.standalone_mode_registration_fail));
                        break;
                    case COMPACT_DATABASE:
                        textStatusInfo.setText(getString(R.string.failed_to_compact_data_base));
                        break;
                    case START_LOCATION_SERVICE:
                        textStatusInfo.setText(getString(R.string.failed_to_start_location_service));
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows all three lines and clears old failure text, so a retried run starts from a
            // blank info line.
            textStatusTitle.setVisibility(View.VISIBLE);
            textStatusDescription.setVisibility(View.VISIBLE);
            textStatusInfo.setVisibility(View.VISIBLE);
            textStatusInfo.setText("");
        }

        /**
         * Callbacks report sub-steps here, so currentStatus becomes the callback's own status.
         * onPostExecute then reacts to it, for example CHECKING_NETWORK or
         * APPLICATION_RESTART_MESSAGE_ON_OBTAIN_FAIL. The stage argument becomes values[0],
         * the title group in onProgressUpdate.
         */
        @Override
        public void updateProgress(int stage, int status) {
            // Setting currentStatus here lets a host-reported sub-step become the status that
            // onPostExecute handles if the step then fails.
            currentStatus = status;
            publishProgress(stage, status);
        }
        /**
         * Called by the host while it starts the data service or matching. The text change is
         * posted with runOnUiThread, for example 40 sets the formatted progress string with "40"
         * followed by "%".
         */
        @Override
        public void initialization(final int percentage) {
            LoggerUtil.log(LOG_TAG, "Initialization percentage: " + percentage);
            getActivity().runOnUiThread(() -> textStatusDescription.setText(getString(R.string.data_service_initializing_progress, String.valueOf(percentage)) + "%"));
        }

        /**
         * Adds each missing permission to the list. It returns false only when the permission is
         * missing and a rationale should be shown, and fine location never turns the result false.
         */
        private boolean addPermission(List<String> permissionsList, String permission) {
            boolean isGranted = true;
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
                // Check for Rationale Option
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)
                        && !permission.equals(Manifest.permission.ACCESS_FINE_LOCATION))
                    isGranted = false;
            }
            return isGranted;
        }

        /**
         * Returns true only when the host's migration succeeds. A URI path that does not end in
         * "db" shows an error toast on the UI thread and returns false, and copy errors print a
         * trace and return false.
         */
        private boolean migrateToV5fromV4(){
            boolean result = false;
            DocumentFile dfv4 = DocumentFile
                    .fromSingleUri(getActivity(), v4DbUri);
            // The test is on the URI path, not the display name; a path ending in "backup.db"
            // passes, and so does any path whose last letters are "db".
            if(dfv4.getUri().getPath().endsWith("db")) {
                //Copy db file to temp folder
                File temp = new File(AppStorageUtil.getAppDir() + File.separator + "Temp1");
                FileUtils.deleteFileOrDirectory(temp);
                File dbFile = new File(temp, dfv4.getName());
                try {
                    FileUtils.copyFile(getActivity().getContentResolver().openInputStream(dfv4.getUri()),dbFile , true);
                    if (splashCallBacks != null) {
                        result = splashCallBacks.migrateV4DataBase(dbFile, this);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    FileUtils.deleteFileOrDirectory(temp);
                }
            } else {
                getActivity().runOnUiThread(() -> EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.not_a_database_file, getActivity()));
            }
            return result;
        }
    }

    /**
     * Builds the registration intent from the fragment's configuration and launches it.
     * isReRegister is sent under the extra name "RE_REGSITER".
     */
    private void registerDevice(boolean isReRegister) {
        Intent intent = new Intent(getActivity(), RegistrationActivity.class);
        intent.putExtra(CN_CLOUD_URL, cnCloudUrl);
        intent.putExtra(NET_CLOUD_URL, netCloudUrl);
        intent.putExtra("VM_CLOUD_URL", vmCloudUrl);
        intent.putExtra(CLOUD_ENABLED, cloudEndabled);
        intent.putExtra(ON_PREMISES_ENABLED, onPremisesEnabled);
        intent.putExtra(STANDALONE_ENABLED, standaloneEnabled);
        intent.putExtra("VERSION_NAME", appVersion);
        intent.putExtra(MIN_SERVER_VERSION, minServerVersion);
        intent.putExtra("V4_ENABLED", v4RegistrationEnabled);
        intent.putExtra("RE_REGSITER", isReRegister);
        intent.putExtra(APPLICATION_TYPE, applicationType.name());
        intent.putExtra(INTENT_SCHEME, mStrScheme);
        intent.putExtra(INTENT_HOST, mStrHost);
        // When the activity was opened by a deep link, a link error shows a toast and registration
        // still starts. A REGISTER_DEVICE link adds its bundle, which overwrites extras of the
        // same name set above.
        DeepLinkUtil.ExplicitIntentData explicitIntentData = DeepLinkUtil.getIntentData(getActivity().getIntent(), getActivity());
        if(explicitIntentData != null) {
            if(explicitIntentData.getError() != null) {
                EventToast.showToast(EventToast.EventToastLevel.ERROR, explicitIntentData.getError(), getActivity());
            } else if(explicitIntentData.getType() ==  DeepLinkUtil.DeepLinkType.REGISTER_DEVICE){
                if(explicitIntentData.getBundle() != null) {
                    intent.putExtras(explicitIntentData.getBundle());
                }
            }
        }

        // The result returns to the callback registered in onCreate.
        registerDeviceActivityLouncher.launch(intent);
    }

    /**
     * Starts a new run and resets the screen: the description line reappears and the retry button
     * is hidden.
     */
    private void checkNetwork() {
        executeStartupCheck();
        textStatusDescription.setVisibility(View.VISIBLE);
        btnAction.setVisibility(View.GONE);
    }

    /**
     * Static, so it clears the flags for every instance and the next run repeats every step.
     * compactDB is left as it is.
     */
    public static void resetStartupTask() {
        licesnseObtained = false;
        mainControllerInitialized = false;
        registrationChecked = false;
        deviceSettingsInitialized = false;
        dataServiceInitialized = false;
        deviceInitialized = false;
        encryptionChecked = false;
        v4DbMigration = false;
        matchingInitilized = false;
        locationServiceInitialized = false;
    }
    /**
     * Queues a compaction and clears matching, so matching runs again after the database is
     * compacted.
     */
    private void resetCompactDBTask() {
        compactDB = true;
        matchingInitilized = false;
    }
    /**
     * Each call creates a new task. The field keeps only the newest one, and that is the task
     * onPause cancels.
     */
    private void executeStartupCheck() {
        startupChecks = new StartupChecks();
        startupChecks.execute();
    }

    public void setSplashCallbacks(SplashCallBacks splashCallBacks) {
        this.splashCallBacks = splashCallBacks;
    }

    /**
     * Callbacks and start-up state are set on the instance, not in the arguments. A fragment
     * recreated by the framework therefore has no host until setSplashCallbacks is called, and
     * every use of splashCallBacks checks for null.
     */
    public static SplashFragment newInstance(Bundle bundle, SplashCallBacks splashCallBacks, StartUpState startUpState) {
        SplashFragment splashFragment = new SplashFragment();
        splashFragment.setArguments(bundle);
        splashFragment.setSplashCallbacks(splashCallBacks);
        splashFragment.setStartUpState(startUpState);
        return splashFragment;
    }

    /**
     * btnAction is set in onViewCreated, so this must be called after the view exists. Each call
     * replaces the previous click listener.
     */
    public void setActionButtonClickListner(ActionButtonCallback actionButtonCallback) {
        btnAction.setOnClickListener(v -> actionButtonCallback.actionButtonCallback());
    }

    /**
     * Read in onCreate to pick a reset, in onResume to choose between checking and unregistering,
     * and in doInBackground for the kiosk titles.
     */
    public void setStartUpState(StartUpState startUpState) {
        this.startUpState = startUpState;
    }
}
