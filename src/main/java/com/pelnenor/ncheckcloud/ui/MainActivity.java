/*
 * Hosts one screen at a time in main_container, moving from the start-up checks to a main screen
 * and back again. SplashFragment drives the checks through the SplashCallBacks methods here, which
 * set up settings, check permissions, start the data service and report progress.
 * startupCheckCompleted then puts up the kiosk page, AttendanceFragment or V5Fragment.
 * mainScreenShown and startupStep, with the kiosk and registration settings, decide which items
 * onPrepareOptionsMenu shows, so each change of screen calls invalidateOptionsMenu. Unregistering
 * and entering or leaving kiosk mode all go back through showSplash with a different StartUpState,
 * while NFC tags and certificate trust events arrive only during the parts of the lifecycle that
 * enable them.
 */
package com.pelnenor.ncheckcloud.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import attendance.AttendanceFragment;

import com.pelnenor.captureutils.util.CameraSettingUtil;
import com.pelnenor.captureutils.util.RFIDCaptureService;
import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.PeripheralConfiguration;
import com.pelnenor.commonutils.bo.RestrictedLocation;
import com.pelnenor.commonutils.callback.DataServiceCallBacks;
import com.pelnenor.commonutils.dialog.AboutDialogFragment;
import com.pelnenor.commonutils.dialog.PinPadDialogFragment;
import com.pelnenor.commonutils.dialog.StorageMigrationDialogFragment;
import com.pelnenor.commonutils.service.LocationService;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.DownloadUtil;
import com.pelnenor.commonutils.util.EventPublisherEvent;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.FaceCropUtil;
import com.pelnenor.commonutils.util.LocationUtil;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.commonutils.util.NFCUtil;
import com.pelnenor.commonutils.util.SSLUtil;
import com.pelnenor.ncheckcloud.BuildConfig;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.MainController;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.ui.fragment.V5Fragment;
import com.pelnenor.ncheckcloud.ui.fragment.VisitorWebViewFragment;
import com.pelnenor.registrationutils.util.TrustDialogUtil;
import com.pelnenor.registrationutils.util.UnregistrationTask;
import com.pelnenor.registrationutils.version4.util.V4SettingsUtil;
import com.pelnenor.splashutils.fragment.EncryptionKeyFragment;
import com.pelnenor.splashutils.fragment.SplashFragment;
import com.pelnenor.splashutils.fragment.SplashFragment.StartupChecks;
import com.pelnenor.splashutils.util.StartUpState;
import com.pelnenor.webcontrolpanelutil.fragment.WebViewFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * The launcher. It runs the start-up checks in SplashFragment, opens registration when the device
 * is not registered, and then shows the main screen: V5Fragment, AttendanceFragment for a
 * standard-server registration, or the kiosk booking page.
 */
public class MainActivity extends AutohideBarActivity implements SplashFragment.SplashCallBacks,
        MainFragmentCallbacks, WebViewFragment.WebViewCallback,
        UnregistrationTask.UnregistrationCompleteCallback, PinPadDialogFragment.PinPadDialogCallbacks {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    private static final String SPLASH_FRAGMENT_TAG = "SPLASH_FRAGMENT";
    /**
     * The splash and the main screens are committed under their own tags, but the kiosk page uses
     * the web view's tag instead of MAIN_FRAGMENT_TAG.
     */
    private static final String MAIN_FRAGMENT_TAG = "MAIN_FRAGMENT";
    /**
     * Folder of the former NCheck5 app under the shared storage root, offered for migration.
     */
    private static final String NCHECK5_DATA_FOLDER = "NCheck5";

    private TextView txtWorkHours, txtPersonStatus;
    /**
     * True while no trust dialog is open; the dialog's callback in onEvent sets it, and events are
     * refused while it is false.
     */
    private boolean certificateAcceptDialogClosed = true;
    /**
     * Last step reported by updateDrawerOnStartupCheck; the menu opens up as the steps pass.
     */
    private volatile int startupStep = -1;
    /**
     * Set by startupCheckCompleted or by a restored V5 or attendance fragment, and cleared by
     * showSplash; the menu's main-screen items depend on it.
     */
    private boolean mainScreenShown;
    /**
     * A tag that came while the activity was paused, handed to the capture code once it resumes.
     */
    private String pendingRFID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These utilities are set up on every create, restores included, before any fragment is
        // put up or restored fragments are wired below.
        MainController.initialize(getApplicationContext());
        AppStorageUtil.initialize(getApplicationContext(), NCHECK5_DATA_FOLDER);
        V4SettingsUtil.initialize(getApplicationContext());
        CameraSettingUtil.initialize(getApplicationContext());
        LocationService.initialize(this, () -> LoggerUtil.log(LOG_TAG, "Location updated"));
        setContentView(R.layout.activity_main);
        txtWorkHours = findViewById(R.id.text_work_hours);
        txtPersonStatus = findViewById(R.id.text_person_status);
        // A fresh start runs the full check; after a restore the fragment manager has already put
        // the fragments back, so only their callbacks are set.
        if (savedInstanceState == null) {
            showSplash(StartUpState.STARTUP_CHECK);
        } else {
            // Callbacks live in plain fields, so restored fragments get them again. The key and
            // migration dialogs are opened anew by the restarted checks.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // Restored main screens set mainScreenShown here, because neither showSplash nor
                // startupCheckCompleted runs again to set it.
                if (fragment instanceof SplashFragment) {
                    ((SplashFragment) fragment).setSplashCallbacks(this);
                } else if (fragment instanceof V5Fragment) {
                    ((V5Fragment) fragment).setMainFragmentCallbacks(this);
                    mainScreenShown = true;
                } else if (fragment instanceof AttendanceFragment) {
                    ((AttendanceFragment) fragment).setMainFragmentCallbacks(this);
                    mainScreenShown = true;
                } else if (fragment instanceof WebViewFragment) {
                    ((WebViewFragment) fragment).setCallback(this);
                } else if (fragment instanceof EncryptionKeyFragment || fragment instanceof StorageMigrationDialogFragment
                        || fragment instanceof PinPadDialogFragment) {
                    ((DialogFragment) fragment).dismiss();
                }
            }
        }
    }

    private void showSplash(StartUpState startUpState) {
        // Clearing the flag first means the menu drops its main-screen items while the splash is
        // up.
        mainScreenShown = false;
        Bundle args = new Bundle();
        args.putString(SplashFragment.APP_NAME, getString(R.string.app_name));
        args.putString(SplashFragment.APP_VERSION, BuildConfig.VERSION_NAME);
        args.putString(SplashFragment.NCHECK5_DATA_FOLDER, NCHECK5_DATA_FOLDER);
        args.putString(SplashFragment.NET_CLOUD_URL, BuildConfig.NET_CLOUD_URL);
        args.putString(SplashFragment.CN_CLOUD_URL, BuildConfig.CN_CLOUD_URL);
        args.putString(SplashFragment.VM_CLOUD_URL, BuildConfig.VM_NET_CLOUD_URL);
        args.putBoolean(SplashFragment.CLOUD_ENABLED, BuildConfig.CLOUD_ENABLED);
        args.putBoolean(SplashFragment.ON_PREMISES_ENABLED, BuildConfig.ON_PREMISE_ENABLED);
        args.putBoolean(SplashFragment.V4_REGISTRATION_ENABLE, BuildConfig.V4_ENABLED);
        args.putString(SplashFragment.INTENT_SCHEME, BuildConfig.SCHEME);
        args.putString(SplashFragment.INTENT_HOST, BuildConfig.HOST);
        // Enum valueOf throws IllegalArgumentException if the build's app type names no constant
        // of Application.
        args.putSerializable(SplashFragment.APPLICATION_TYPE, Application.valueOf(BuildConfig.APP_TYPE));
        // Matching runs on the server and this flavour has no licence file; the v4 import
        // follows the v4 registration flag.
        args.putBoolean(SplashFragment.DO_NCHECK5_DATA_FOLDER_MIGRATION, true);
        args.putBoolean(SplashFragment.DO_ENCRYPTION_CHECK, true);
        args.putBoolean(SplashFragment.DO_BIOMETRIC_INITIALIZE, true);
        args.putBoolean(SplashFragment.DO_V4_DB_MIGRATION, BuildConfig.V4_ENABLED);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container,
                SplashFragment.newInstance(args, this, startUpState), SPLASH_FRAGMENT_TAG).commit();
        // The menu is rebuilt so onPrepareOptionsMenu sees the cleared flag.
        invalidateOptionsMenu();
    }

    private void openWebView(int urlType, Long appointmentId) {
        VisitorWebViewFragment fragment = VisitorWebViewFragment.newInstance(urlType, true, appointmentId);
        fragment.setCallback(this);
        // The page goes on the back stack, so Back or onLogoutWebview pops it and returns to the
        // screen beneath.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment,
                WebViewFragment.WEB_VIEW_FRAGMENT_TAG).addToBackStack(null).commit();
    }

    // region SplashCallBacks
    @Override
    public boolean deviceSettingsInitialized() {
        // Registers the app type, version, identification mode and the face, barcode and RFID data
        // types; the step reports success unconditionally.
        DeviceSettings.initialize(getApplicationContext(), Application.valueOf(BuildConfig.APP_TYPE), BuildConfig.VERSION_NAME,
                PeripheralConfiguration.AuthenticationMode.IDENTIFICATION,
                new IdDataSubType[]{IdDataSubType.FACE, IdDataSubType.BARCODE, IdDataSubType.RFID});
        return true;
    }

    @Override
    public boolean isDeviceRegistered() {
        // Registered means a v5 registration, or a v4 registration whose settings are also found.
        return DeviceSettings.isRegistered() || (AppSettings.isV4Registration(this) && V4SettingsUtil.isSettingsFound());
    }

    @Override
    public void updateDrawerOnStartupCheck(int status) {
        // The step can be reported off the UI thread, so the field is volatile and the menu
        // rebuild is posted to the UI thread.
        startupStep = status;
        runOnUiThread(this::invalidateOptionsMenu);
    }

    @Override
    public boolean permissionsGranted(List<String> permissionsNeeded, List<String> permissionsList) {
        // Notifications need a runtime permission only from Android 13 (TIRAMISU), so that
        // permission is checked only there.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // permissionsList gets every missing permission, while permissionsNeeded gets only
                // those whose rationale should be shown.
                permissionsList.add(permission);
                // Once refused, a permission is explained before it is asked for again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    // Only the part after the last dot is kept for display; for example,
                    // android.permission.CAMERA becomes CAMERA.
                    permissionsNeeded.add(permission.substring(permission.lastIndexOf('.') + 1));
                }
            }
        }
        // The result is true only when nothing is missing; otherwise the filled lists are left for
        // the caller.
        return permissionsList.isEmpty();
    }

    /**
     * This flavour keeps no local database: its data live on the server, so the key always opens.
     */
    @Override
    public boolean validDBPassword() {
        return true;
    }

    @Override
    public boolean changePassword(String password, boolean force) {
        // Unless forced, the key is stored only when the given password equals the current key;
        // for example, a current key "abc" and a password "xyz" return false and change nothing.
        if (!force && !password.equals(AppSettings.getEncryptionKey(this))) {
            return false;
        }
        AppSettings.setEncryptionKey(this, password);
        return true;
    }

    @Override
    public boolean dataServiceInitialized(boolean isStandalone, SplashFragment.ProgressUpdateCallBack progressUpdateCallBack) {
        // A standalone registration is refused outright, and the fail status is reported before
        // returning.
        if (isStandalone) {
            // Without a local database there is nothing a standalone device could work on.
            progressUpdateCallBack.updateProgress(StartupChecks.DATA_SERVICE_INITIALIZE, StartupChecks.STANDALONE_REGISTRATION_FAIL);
            return false;
        }
        // A standard-server device talks to its server per call through V4SettingsUtil.
        if (!AppSettings.isV4Registration(this)) {
            // The start-up task that reports progress also takes the percentages.
            NCheckResponseStatus status = DataService.initialize(AppSettings.getConnectionParameters(this,
                            DeviceSettings.getDbId(), BuildConfig.NET_CLOUD_URL, BuildConfig.CN_CLOUD_URL),
                    SSLUtil.getSslForTrustedSites(false, AppSettings.getPublicKey(this), AppSettings.getCertificateSignatures(this)),
                    (DataServiceCallBacks) progressUpdateCallBack);
            // Only a socket timeout adds the network-check message; every other failed status just
            // returns false.
            if (status != NCheckResponseStatus.SUCCESS) {
                if (status == NCheckResponseStatus.SOCKET_TIMEOUT) {
                    progressUpdateCallBack.updateProgress(StartupChecks.DATA_SERVICE_INITIALIZE, StartupChecks.CHECKING_NETWORK);
                }
                return false;
            }
        }
        // Reached after a successful initialisation, and directly for a v4 registration.
        progressUpdateCallBack.updateProgress(StartupChecks.DATA_SERVICE_INITIALIZE, StartupChecks.DATASERVICE_INITIALIZATION_SUCCESS);
        return true;
    }

    @Override
    public boolean compactDatabase() {
        // There is nothing to compact, so the step succeeds at once.
        return true;
    }

    @Override
    public boolean migrateV4DataBase(File file, SplashFragment.ProgressUpdateCallBack progressUpdateCallBack) {
        // There is no local version 5 database to import the version 4 one into.
        return false;
    }

    /**
     * No licence is installed or obtained by this flavour, so the check never passes.
     */
    @Override
    public boolean validateLicense(SplashFragment.ProgressUpdateCallBack progressUpdateCallBack) {
        // The licence step is still reported as progress before the check fails.
        progressUpdateCallBack.updateProgress(StartupChecks.VALIDATING_LICENCE, StartupChecks.CHECKING_LICENSE);
        return false;
    }

    @Override
    public void openLicenseManager() {
        // No manager is opened; an error toast says the licence was not found.
        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.license_not_found, this);
    }

    @Override
    public boolean initializeMatching(DataServiceCallBacks dataServiceCallBacks) {
        // Matching needs no device-side set-up here, so the step succeeds without using the
        // callback.
        return true;
    }

    @Override
    public boolean initializeBiometricClient() {
        // Only the face crop utility is prepared, and the step reports success.
        FaceCropUtil.initialize(getApplicationContext());
        return true;
    }

    @Override
    public void startupCheckCompleted() {
        Fragment fragment;
        String tag = MAIN_FRAGMENT_TAG;
        // Kiosk mode takes precedence over the registration type; a v4 registration gets
        // AttendanceFragment and every other registration gets V5Fragment.
        if (AppSettings.isDeviceKioskEnabled(this)) {
            fragment = VisitorWebViewFragment.newInstance(WebViewFragment.BROWSE_KIOSK, true, null);
            ((WebViewFragment) fragment).setCallback(this);
            tag = WebViewFragment.WEB_VIEW_FRAGMENT_TAG;
        } else if (AppSettings.isV4Registration(this)) {
            fragment = AttendanceFragment.newInstance(this);
        } else {
            fragment = V5Fragment.newInstance(this);
        }
        mainScreenShown = true;
        // The main screen replaces the splash without going on the back stack, so Back does not
        // return to the checks.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment, tag).commit();
        invalidateOptionsMenu();
    }

    @Override
    public void unRegisterDevice() {
        // The scheme is put before the stored remote URL, and the task reports back to
        // unregistrationCompleted.
        new UnregistrationTask(this, "https://" + AppSettings.getRemoteURL(this), AppSettings.getPublicKey(this),
                AppSettings.getCertificateSignatures(this), false, this).execute();
    }

    @Override
    public void toggleNavigationBar() {
        toggle();
    }
    // endregion

    @Override
    public void unregistrationCompleted(boolean status, String errorMessage, boolean forceClosed) {
        // On success, the settings, device settings and start-up task are reset and the full check
        // runs again.
        if (status) {
            AppSettings.reset(this);
            DeviceSettings.reset(this);
            SplashFragment.resetStartupTask();
            showSplash(StartUpState.STARTUP_CHECK);
        } else {
            // On failure, the main screen is rebuilt just as after start-up, replacing the splash
            // that the unregister state put up.
            startupCheckCompleted();
        }
    }

    // region MainFragmentCallbacks
    /**
     * V5Fragment passes the check-in time, the worked milliseconds before it, the milliseconds
     * since it, the server's figure and the last event type.
     */
    @Override
    public void updateWorkHours(Long checkInTime, long workedMillis, long elapsedSinceCheckIn, long serverWorked, EventType eventType) {
        // Time since check-in is added only while the last event is CHECKIN, and integer division
        // drops seconds; for example, 5,400,000 ms worked plus 1,800,000 ms elapsed gives 120
        // minutes, shown as 2 and 0.
        long minutes = (workedMillis + (eventType == EventType.CHECKIN ? elapsedSinceCheckIn : 0)) / 60000;
        txtWorkHours.setText(getString(R.string.worked_hours, minutes / 60, minutes % 60));
        txtWorkHours.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideWorkHours(boolean isV4Registration) {
        // The work hours are hidden whatever the registration type passed in.
        txtWorkHours.setVisibility(View.GONE);
    }

    @Override
    public void updatePersonStatusView(EventType newEventType) {
        // A null event type hides the view; any type other than CHECKIN sets the checked-out text.
        txtPersonStatus.setVisibility(newEventType == null ? View.GONE : View.VISIBLE);
        txtPersonStatus.setText(newEventType == EventType.CHECKIN ? R.string.status_checked_in : R.string.status_checked_out);
    }

    @Override
    public void startLocationService(Collection<RestrictedLocation> restrictedLocations) {
        // Location updates are restarted when LocationUtil.isRestricted reports true for the given
        // locations, and stopped otherwise.
        if (LocationUtil.isRestricted(restrictedLocations)) {
            LocationService.getLocationManager().restartLocationUpdates(this);
        } else {
            LocationService.getLocationManager().stopLocationUpdates();
        }
    }

    @Override
    public void toggleMainNavigationBar() {
        toggle();
    }

    @Override
    public void hideMainNavigationBar() {
        hideNavigationBar();
    }

    @Override
    public void openAppointment(long appointmentId) {
        openWebView(WebViewFragment.BROWSE_URL_VISITOR_APPOINTMENT, appointmentId);
    }

    @Override
    public void deviceUpdateReceived() {
        // The menu is rebuilt so its items follow the settings after the update.
        invalidateOptionsMenu();
    }
    // endregion

    // region WebViewCallback (the page's script calls arrive on the JavaScript thread)
    @Override
    public void onOpenWebView() {
        invalidateOptionsMenu();
    }

    @Override
    public void onCloseWebView() {
        invalidateOptionsMenu();
    }

    @Override
    public void updateAttendant(boolean isAttendant) {
        // Menu work has to run on the UI thread, hence the runOnUiThread wrapper.
        runOnUiThread(this::invalidateOptionsMenu);
    }

    @Override
    public void hideAttendentOperaion() {
        runOnUiThread(this::invalidateOptionsMenu);
    }

    @Override
    public void onLogoutWebview() {
        runOnUiThread(() -> {
            // Only pages opened through openWebView are on the back stack; the kiosk page is not,
            // so a logout with nothing stacked does nothing.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
        });
    }
    // endregion

    // region PinPadDialogCallbacks (leaving kiosk mode)
    @Override
    public void onPinEntered() {
        // Kiosk mode is switched off before the checks rerun, so startupCheckCompleted picks a
        // normal main screen.
        AppSettings.setDeviceKioskMode(this, false);
        showSplash(StartUpState.EXIT_KIOSK);
    }

    @Override
    public void onClose() {
        // Closing the pad without a PIN leaves kiosk mode on and hides the navigation bar again.
        hideNavigationBar();
    }
    // endregion

    /**
     * Certificate checks during start-up and on the main screen ask the user here. Only one trust
     * dialog is open at a time; later events are refused while it is.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(EventPublisherEvent event) {
        if (certificateAcceptDialogClosed) {
            // The callback records whether the dialog is closed, which lets the next event open a
            // dialog again.
            TrustDialogUtil.trustSSLCertificate(this, event, closed -> certificateAcceptDialogClosed = closed, getSupportFragmentManager());
        } else {
            // An event that arrives while a dialog is open is answered NEGATIVE at once instead of
            // waiting.
            event.setSSLTrustDialogState(EventPublisherEvent.TrustDialogState.NEGATIVE);
            LoggerUtil.log(LOG_TAG, "onEvent SSLTrustDialog is already open.");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The subscription lasts only from onStart to onStop, so events posted while the activity
        // is stopped do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // The activity unregisters before super.onStop, mirroring the order in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch is set up on each resume and stopped on each pause, so tags read
        // while the activity is in front come to onNewIntent.
        NFCUtil.setupForegroundDispatch(this, NfcAdapter.getDefaultAdapter(this));
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The fragments (and a capture dialog's receiver) are resumed by now.
        if (pendingRFID != null) {
            sendBroadcast(new Intent(RFIDCaptureService.INTENT_RFID_BROADCAST).setPackage(getPackageName())
                    .putExtra(RFIDCaptureService.RFID_CONTENT, pendingRFID));
            // Clearing the tag keeps a later resume from sending it again.
            pendingRFID = null;
        }
    }

    @Override
    protected void onPause() {
        NFCUtil.stopForegroundDispatch(this, NfcAdapter.getDefaultAdapter(this));
        super.onPause();
    }

    /**
     * A tag read while in front comes between onPause and onResume; it is handed to the capture
     * code as a broadcast after the resume. Any other intent (a registration deep link) replaces
     * the activity's intent, where registration reads it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            // Only the tag's id is kept, turned into a string by NFCUtil.
            pendingRFID = NFCUtil.getRFIDTAG(tag.getId());
        } else {
            // A non-tag intent replaces the stored one; a tag intent does not.
            setIntent(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean kiosk = AppSettings.isDeviceKioskEnabled(this);
        // The main-screen items need a shown main screen outside kiosk mode.
        boolean main = mainScreenShown && !kiosk;
        // A v4 registration counts as personal for the events item only; person details and report
        // need a personal v5 registration.
        boolean personal = DeviceSettings.isPersonalRegistration() || AppSettings.isV4Registration(this);
        // Settings appears once start-up has reported any step, and never in kiosk mode.
        menu.findItem(R.id.action_settings).setVisible(startupStep != -1 && !kiosk);
        menu.findItem(R.id.action_about).setVisible(!kiosk);
        menu.findItem(R.id.action_diagnostic_data).setVisible(!kiosk);
        menu.findItem(R.id.action_events).setVisible(main && personal);
        menu.findItem(R.id.action_person_details).setVisible(main && DeviceSettings.isPersonalRegistration());
        menu.findItem(R.id.action_report).setVisible(main && DeviceSettings.isPersonalRegistration());
        // The web control panel, booking page and kiosk items are offered only to registrations
        // that are not v4.
        menu.findItem(R.id.action_web_control_panel).setVisible(main && !AppSettings.isV4Registration(this));
        menu.findItem(R.id.action_booking_page).setVisible(main && !AppSettings.isV4Registration(this));
        menu.findItem(R.id.action_kiosk).setVisible(main && !AppSettings.isV4Registration(this));
        // Exit kiosk is shown only while the kiosk page is up as the main screen.
        menu.findItem(R.id.action_exit_kiosk).setVisible(kiosk && mainScreenShown);
        menu.findItem(R.id.action_unregister).setVisible(main);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_events) {
            // A v4 registration opens the events screen from the personal package; every other
            // registration opens this package's own.
            startActivity(new Intent(this, AppSettings.isV4Registration(this)
                    ? com.pelnenor.ncheck_personal.ui.EventActivity.class : EventActivity.class));
        } else if (id == R.id.action_person_details) {
            startActivity(new Intent(this, PersonDetailActivity.class));
        } else if (id == R.id.action_report) {
            startActivity(new Intent(this, ReportActivity.class));
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_web_control_panel) {
            // The attendant logs in first; the login page closes itself once the roles are known.
            openWebView(AppSettings.isAttendant(this) ? WebViewFragment.BROWSE_URL_BASIC : WebViewFragment.BROWSE_URL_LOGIN, null);
        } else if (id == R.id.action_booking_page) {
            openWebView(WebViewFragment.BROWSE_URL_COMMON_BOOKING_PAGE, null);
        } else if (id == R.id.action_kiosk) {
            // The flag is saved before the checks rerun, so they end on the kiosk page.
            AppSettings.setDeviceKioskMode(this, true);
            showSplash(StartUpState.START_KIOSK);
        } else if (id == R.id.action_exit_kiosk) {
            // Leaving kiosk mode needs the PIN pad; onPinEntered makes the switch.
            PinPadDialogFragment.newInstance(this).show(getSupportFragmentManager(), PinPadDialogFragment.TAG);
        } else if (id == R.id.action_unregister) {
            // Unregistering runs through the splash with the UNREGISTER state, not directly.
            showSplash(StartUpState.UNREGISTER);
        } else if (id == R.id.action_diagnostic_data) {
            // The second value returned by saveDiagnosticData is used as the toast text.
            Toast.makeText(this, DownloadUtil.saveDiagnosticData(this, false).second, Toast.LENGTH_LONG).show();
        } else if (id == R.id.action_about) {
            AboutDialogFragment.newInstance(BuildConfig.VERSION_NAME).show(getSupportFragmentManager(), AboutDialogFragment.TAG);
        } else {
            // Items not handled here go to the superclass, and its result is returned.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
