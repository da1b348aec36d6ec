/*
 * Runs the capture screen for attendance and visitor builds. It decides which event controls to
 * show from device settings, then collects a camera frame, a fingerprint prompt result or a plain
 * button press, and sends the event, with the current location, to the server through background
 * tasks. The result is shown as a feedback dialog or an error toast, and capture is restarted.
 * While the fragment is started, a fixed-delay ping refreshes device settings and re-runs the
 * control setup on the UI thread. Shared fields such as eventType, the biometric flags and the
 * child capture fragment tie the click handlers, lifecycle callbacks and inner tasks together.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.pelnenor.captureutils.api.MainViewCallbacks;
import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.bo.AuthenticationError;
import com.pelnenor.commonutils.bo.DeviceView;
import com.pelnenor.commonutils.bo.EventIdData;
import com.pelnenor.commonutils.bo.EventReport;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.Eventlog;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.NCheckResponse;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.PageData;
import com.pelnenor.commonutils.bo.PeripheralConfiguration;
import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.commonutils.bo.RegisterEventData;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.bo.UnIdentifiedIdData;
import com.pelnenor.commonutils.bo.view.EventlogView;
import com.pelnenor.commonutils.dialog.BaseFeedbackViewFragment;
import com.pelnenor.commonutils.dialog.LocationAccuracyDialog;
import com.pelnenor.commonutils.dialog.LocationByPassDialog;
import com.pelnenor.commonutils.dialog.visitor.CustomFeedbackViewDialogFragment;
import com.pelnenor.commonutils.dialog.visitor.FeedbackViewDialogFragment;
import com.pelnenor.commonutils.service.LocationService;
import com.pelnenor.commonutils.store.TempEventStore;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.AsyncTaskExecutorService;
import com.pelnenor.commonutils.util.BitmapUtil;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.commonutils.util.DebugUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.LocationUtil;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.commonutils.util.ProgressIndicatorUtil;
import com.pelnenor.commonutils.util.location.LocationRestrictionInfo;
import com.pelnenor.commonutils.util.location.NCheckLocation;
import com.pelnenor.commonutils.util.location.PlayServiceLocationManagerImpl;
import com.pelnenor.commonutils.view.TaskInstance;
import com.pelnenor.ncheckcloud.BuildConfig;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.CacheStorage;
import com.pelnenor.ncheckcloud.logic.GroupPersonStore;
import com.pelnenor.ncheckcloud.logic.MultifaceSession;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.ui.MainFragmentCallbacks;
import com.pelnenor.ncheckcloud.ui.MultiFaceSessionActivity;
import com.pelnenor.ncheckcloud.util.NotificationUtil;

import com.pelnenor.commonutils.exception.DeviceUpdateException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Built through newInstance, which hands it the host callbacks. As MainViewCallbacks it receives
 * captured frames and touch events back from the child CaptureDeviceFragment it places in
 * R.id.device_fragment. Most UI work goes through the views bound in onViewCreated, so any method
 * that touches them must run after that point.
 */
public class V5Fragment extends Fragment implements MainViewCallbacks {

    private static final String LOG_TAG = V5Fragment.class.getSimpleName();
    /**
     * A new executor is made in each onStart and shut down in onStop, so at most one schedule is
     * active per started period.
     */
    private ScheduledExecutorService scheduledPingTaskExecutor;
    private View eventSelectionView, nonbioView, fingerprintView;
    protected View synchronizeProgressView;
    private ImageView nonBioImage;
    private View layoutSnackBar;
    private Button btnFingerprintCheckin, btnFingerprintCheckout, btnFingerprintRecord;
    private Snackbar snackBar;
    private Button nonBioRecordBtn, nonBioCheckinBtn, nonBioCheckoutBtn;
    private Button captureCheckin, captureCheckout;
    /**
     * Holds the most recently started event task so onPause can cancel it. It is replaced each
     * time an event is sent, including from the bypass dialog.
     */
    private ProcessEvent processEvent;
    private HandleLocationRestrictionsTask handleLocationRestrictionsTask;
    private LocationAccuracyDialog locationAccuracyDialog;
    /**
     * Set and cleared on the ping worker thread. A run that is still in flight when onStop shuts
     * down the old executor keeps this true, so a fresh executor from the next onStart skips its
     * first pass instead of updating twice at once.
     */
    private boolean isUpdating = false;
    /**
     * Server-reported worked time from the last work-hour report. It is multiplied by 1000
     * wherever it is added to the millisecond total, and it is reset to 0 when a device update or
     * an event cancel fails to keep the report.
     */
    private long mServerWorkedHours = 0;
    /**
     * Milliseconds of work counted locally from check-out events newer than the last server
     * retrieval. A forced reset on a check-out clears it; otherwise each qualifying check-out adds
     * its check-in to check-out span minus breaks.
     */
    private long mDeviceWorkedHours = 0;



    /**
     * Read from app settings in each onResume; the shutter sound plays on a captured frame only
     * when this is true and a player exists.
     */
    private boolean playShutter;
    protected MediaPlayer mPlayer;
    private MainFragmentCallbacks mainFragmentCallbacks;
    private SpeedDialActionItem multiFaceOnCameraButton, multiFaceOffCameraButton, infoButton;
    private CaptureDeviceFragment captureDeviceFragment;
    private Runnable runnableMultiFaceButton, runnableinfoButton;
    private BiometricManager biometricManager;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    /**
     * Both flags are true only after canAuthenticate returns BIOMETRIC_SUCCESS, which is also the
     * only path that builds biometricPrompt. The fingerprint click handlers test both flags before
     * calling authenticate for that reason.
     */
    private boolean isBiometricScannerAvailable = false, isBiometricTemplateAvailable = false;
    /**
     * The event type for the next recorded event. The check-in and check-out buttons set it just
     * before a capture or prompt starts, and the record buttons set it to null. The ping clears it
     * when manual selection is off.
     */
    private EventType eventType;

    /**
     * Registers the reminder channel used for check-out notifications. The platform treats a
     * repeat call with the same channel id as an update, so calling this from every onViewCreated
     * does not create duplicates.
     */
    private void createNotificationChannel() {
        // NotificationChannel is only available on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "ncheckReminderChannel";
            String description = "channel for ncheck notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String CHANNEL_ID = "notifyNcheck";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Turning multiface on hides the manual event buttons, stores the mode, shows the capture
     * button and starts a clean session. Turning it off with an active session asks for
     * confirmation unless forced; only the dialog's yes button clears the mode in that case. The
     * two refresh calls at the end of the off branch run right away, not after the dialog is
     * answered.
     */
    private void enableMultiFace(boolean switchOn, boolean forced) {
        if (switchOn) {
            eventSelectionView.setVisibility(View.GONE);
            AppSettings.setMultiFaceMode(getActivity(), true);
            updateCaptureButton(true);
            MultifaceSession.resetSession();
        } else {
            if (MultifaceSession.isSessionStarted()) {
                if (!forced) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setTitle(R.string.exit_multiface_session);
                    adb.setMessage(R.string.confirm_cancel_multiface_session).setCancelable(true).setPositiveButton(R.string.yes,
                            (dialog, which) -> {
                                MultifaceSession.resetSession();
                                AppSettings.setMultiFaceMode(getActivity(), false);
                            });
                    adb.create().show();
                } else {
                    MultifaceSession.resetSession();
                    AppSettings.setMultiFaceMode(getActivity(), false);
                }
            } else {
                AppSettings.setMultiFaceMode(getActivity(), false);
            }
            initializeBuiltInScanners();
            handleEventSelectionControls();
        }
    }


    /**
     * Chooses one of three control sets for attendance builds: fingerprint buttons, non-biometric
     * record buttons, or camera check-in/check-out buttons. The first two are used only for
     * personal registrations whose authentication mode is NONE, where updateAuthenticationMode has
     * removed the camera fragment. Visitor builds hide all three sets.
     */
    private void handleEventSelectionControls() {
        if (BuildConfig.APP_TYPE.contains(Application.BIO_ATTENDANCE.name())) {
            captureCheckin.setEnabled(true);
            captureCheckout.setEnabled(true);
            PeripheralConfiguration peripheralConfiguration = DeviceSettings.getPeripheralConfiguration();
            // With no server-side authentication, ALLOW_VERIFY_BY_CLIENT picks the local
            // fingerprint prompt. Without it, the event is sent on a plain button press with only
            // the employee code.
            if (DeviceSettings.isPersonalRegistration() && peripheralConfiguration.getAuthenticationMode() == PeripheralConfiguration.AuthenticationMode.NONE) {
                if (Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ALLOW_VERIFY_BY_CLIENT))) {
                    //show available events as fingerprint buttons
                    eventSelectionView.setVisibility(View.GONE);
                    nonbioView.setVisibility(View.GONE);
                    if (isBiometricScannerAvailable) {
                        LoggerUtil.log(LOG_TAG, "handleEventSelectionControls builtis fingerprint available");
                        fingerprintView.setVisibility(View.VISIBLE);
                        eventSelectionView.setVisibility(View.GONE);
                        // Manual selection shows separate check-in and check-out fingerprint
                        // buttons. Otherwise a single record button is shown and the event is sent
                        // with a null type.
                        btnFingerprintCheckin.setVisibility(isManualEventSelection() ? View.VISIBLE : View.GONE);
                        btnFingerprintCheckout.setVisibility(isManualEventSelection() ? View.VISIBLE : View.GONE);
                        btnFingerprintRecord.setVisibility(isManualEventSelection() ? View.GONE : View.VISIBLE);
                    } else {
                        fingerprintView.setVisibility(View.GONE);
                        EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.no_built_in_scanner_available, getActivity());
                        // Returns before updateCaptureButton, which is harmless here because no
                        // camera fragment exists in this mode.
                        return;
                    }
                } else {
                    fingerprintView.setVisibility(View.GONE);
                    eventSelectionView.setVisibility(View.GONE);
                    LoggerUtil.log(LOG_TAG, "ALLOW_WITHOUT_BIOMETRIC enabled");
                    //show available events as capture buttons
                    if (isManualEventSelection()) {
                        PeripheralConfiguration peripheralConfigurationcond = DeviceSettings.getPeripheralConfiguration();
                        nonBioRecordBtn.setVisibility(View.GONE);
                        nonBioCheckinBtn.setVisibility(peripheralConfigurationcond.getAllowedEventsList().contains(EventType.CHECKIN) ? View.VISIBLE : View.GONE);
                        nonBioCheckoutBtn.setVisibility(peripheralConfigurationcond.getAllowedEventsList().contains(EventType.CHECKOUT) ? View.VISIBLE : View.GONE);
                    } else {
                        nonBioRecordBtn.setVisibility(View.VISIBLE);
                        nonBioCheckinBtn.setVisibility(View.GONE);
                        nonBioCheckoutBtn.setVisibility(View.GONE);
                    }
                    nonbioView.setVisibility(View.VISIBLE);
                }
            } else {
                nonbioView.setVisibility(View.GONE);
                fingerprintView.setVisibility(View.GONE);
                // Shared (non-personal) devices. The manual buttons appear only when multiface is
                // off, because a multiface session records its own events from one frame.
                if (!DeviceSettings.isPersonalRegistration()) {
                    if (isManualEventSelection() && !AppSettings.isMultifaceEnabled(getActivity())) {
                        //show available events as capture buttons
                        eventSelectionView.setVisibility(View.VISIBLE);
                        PeripheralConfiguration peripheralConfigurationcond = DeviceSettings.getPeripheralConfiguration();
                        captureCheckin.setVisibility(peripheralConfigurationcond.getAllowedEventsList().contains(EventType.CHECKIN) ? View.VISIBLE : View.GONE);
                        captureCheckout.setVisibility(peripheralConfigurationcond.getAllowedEventsList().contains(EventType.CHECKOUT) ? View.VISIBLE : View.GONE);
                    } else {
                        eventSelectionView.setVisibility(View.GONE);
                    }
                    // The capture button is hidden only when manual buttons replace it. For
                    // example, manual on and multiface off gives false, because each manual button
                    // calls takePicture itself. Manual off, or multiface on, gives true.
                    updateCaptureButton(!isManualEventSelection() || AppSettings.isMultifaceEnabled(getActivity()));
                    return;
                } else {
                    if (isManualEventSelection()) {

                        //show available events as capture buttons
                        eventSelectionView.setVisibility(View.VISIBLE);
                        PeripheralConfiguration peripheralConfigurationcond = DeviceSettings.getPeripheralConfiguration();
                        captureCheckin.setVisibility(peripheralConfigurationcond.getAllowedEventsList().contains(EventType.CHECKIN) ? View.VISIBLE : View.GONE);
                        captureCheckout.setVisibility(peripheralConfigurationcond.getAllowedEventsList().contains(EventType.CHECKOUT) ? View.VISIBLE : View.GONE);
                    } else {
                        eventSelectionView.setVisibility(View.GONE);
                    }
                }


            }
            // Reached by the personal-registration branches other than the early return. When the
            // camera fragment is absent, updateCaptureButton does nothing.
            updateCaptureButton(!isManualEventSelection());
        } else if (BuildConfig.APP_TYPE.contains(Application.VISITOR_CONTROL_LITE.name())) {
            //hide event selection
            nonbioView.setVisibility(View.GONE);
            fingerprintView.setVisibility(View.GONE);
            eventSelectionView.setVisibility(View.GONE);

        }


    }


    /**
     * Probes the built-in biometric sensor only when biometricManager is null. onPause nulls the
     * manager, so each resume probes again, while repeated calls from the ping within one resume
     * reuse the earlier result. Buttons are enabled up front and disabled again below if the probe
     * fails.
     */
    private void initializeBuiltInScanners() {
        btnFingerprintRecord.setEnabled(true);
        btnFingerprintCheckin.setEnabled(true);
        btnFingerprintCheckout.setEnabled(true);
        PeripheralConfiguration peripheralConfiguration = DeviceSettings.getPeripheralConfiguration();
        //only checks built in scanner in personal registration and client side authentication enroll
        if (DeviceSettings.isPersonalRegistration() && peripheralConfiguration.getAuthenticationMode() == PeripheralConfiguration.AuthenticationMode.NONE
                && Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ALLOW_VERIFY_BY_CLIENT))) {
            String LOG_TAG = "LOG_TAG";
            LoggerUtil.log(LOG_TAG, "initializeBuiltInScanners biometricManager is null " + (biometricManager == null));
            if (biometricManager == null) {
                if (snackBar != null) {
                    snackBar.dismiss();
                }
                biometricManager = BiometricManager.from(getActivity());
                // BIOMETRIC_WEAK accepts any class of biometric the platform rates at least weak,
                // and the prompt below is built with the same authenticator set so the probe and
                // the prompt agree.
                switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        LoggerUtil.log(LOG_TAG, "initializeBuiltInScanners BIOMETRIC_SUCCESS");
                        isBiometricScannerAvailable = true;
                        isBiometricTemplateAvailable = true;
                        break;
                    // An unknown status is treated as hardware without enrolled templates, so the
                    // buttons end up disabled. An indefinite snackbar reports the problem and the
                    // navigation bar is hidden so the snackbar is not covered.
                    case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
                        isBiometricScannerAvailable = true;
                        isBiometricTemplateAvailable = false;
                        if (snackBar != null) {
                            snackBar.dismiss();
                        }
                        snackBar = Snackbar.make(layoutSnackBar, getString(R.string.unknown_error_occured), Snackbar.LENGTH_INDEFINITE);
                        if (mainFragmentCallbacks != null) {
                            mainFragmentCallbacks.hideMainNavigationBar();
                        }
                        snackBar.show();
                        LoggerUtil.log(LOG_TAG, "initializeBuiltInScanners BIOMETRIC_STATUS_UNKNOWN.");
                        break;
                    // No enrolled finger also leaves the buttons disabled, and the toast tells the
                    // user to enroll one in system settings.
                    case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                        isBiometricScannerAvailable = true;
                        isBiometricTemplateAvailable = false;
                        if (snackBar != null) {
                            snackBar.dismiss();
                        }
                        EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.no_fingerprint_template_found, getActivity());
                        if (mainFragmentCallbacks != null) {
                            mainFragmentCallbacks.hideMainNavigationBar();
                        }
                        // The snackbar shown here is whichever one was last created, if any. It may
                        // be the self-enrollment one, which uses the same view.
                        if (snackBar != null) {
                            snackBar.show();
                        }
                        LoggerUtil.log(LOG_TAG, "initializeBuiltInScanners BIOMETRIC_ERROR_NONE_ENROLLED");
                        break;
                    // Each of the remaining outcomes marks both flags false. The buttons are then
                    // disabled by the else branch further down.
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                        // No biometric features available on this device.
                        isBiometricScannerAvailable = false;
                        isBiometricTemplateAvailable = false;
                        EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.no_fingerprint_hardware_detected, getActivity());
                        LoggerUtil.log(LOG_TAG, "initializeBuiltInScanners BIOMETRIC_ERROR_NO_HARDWARE");
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                        isBiometricScannerAvailable = false;
                        isBiometricTemplateAvailable = false;
                        EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.security_update_required, getActivity());
                        LoggerUtil.log(LOG_TAG, "initializeBuiltInScanners BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED");
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        isBiometricScannerAvailable = false;
                        isBiometricTemplateAvailable = false;
                        EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.fingerprint_hardware_currently_unavailable, getActivity());
                        LoggerUtil.log(LOG_TAG, "initializeBuiltInScanners BIOMETRIC_ERROR_HW_UNAVAILABLE");
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                        isBiometricScannerAvailable = false;
                        isBiometricTemplateAvailable = false;
                        EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.unknown_error_occured, getActivity());
                        LoggerUtil.log(LOG_TAG, "initializeBuiltInScanners BIOMETRIC_ERROR_UNSUPPORTED");
                        break;
                    default:
                        isBiometricScannerAvailable = false;
                        isBiometricTemplateAvailable = false;
                        EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.unknown_error_occured, getActivity());
                        LoggerUtil.log(LOG_TAG, "initializeBuiltInScanners default Unknown error occured.");
                }
                // Only the BIOMETRIC_SUCCESS case reaches this branch, so biometricPrompt is
                // created exactly when both flags are true.
                if (isBiometricScannerAvailable && isBiometricTemplateAvailable) {
                    btnFingerprintRecord.setEnabled(true);
                    btnFingerprintCheckin.setEnabled(true);
                    btnFingerprintCheckout.setEnabled(true);
                    LoggerUtil.log(LOG_TAG, "initializeBuiltInScanners scanner available.");
                    // The prompt delivers its callbacks on this single worker thread, which is why
                    // each callback below posts its UI work with runOnUiThread.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    biometricPrompt = new BiometricPrompt(getActivity(), executor, new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.biomitric_prompt_finger_error, getActivity());
                                    btnFingerprintCheckin.setEnabled(true);
                                    btnFingerprintCheckout.setEnabled(true);
                                    btnFingerprintRecord.setEnabled(true);
                                }
                            });
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            LoggerUtil.log(V5Fragment.LOG_TAG, "Finger is not recognized.");
                        }

                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            // eventType is read when the callback fires, so it carries the value
                            // set by whichever fingerprint button started the prompt. The event is
                            // sent with no image and with the registered person's employee code.
                            getActivity().runOnUiThread(() -> recordEvent(null, eventType, DeviceSettings.getPerson().getEmployeeCode()));
                        }
                    });
                    // The platform requires negative button text when device credentials are not
                    // among the allowed authenticators. The empty subtitle leaves only the title
                    // and description visible.
                    promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(getResources().getString(R.string.biometric_propmpt_info_title)).setSubtitle("").setDescription(getResources().getString(R.string.biometric_propmpt_info_desc)).setNegativeButtonText(getResources().getString(R.string.msg_cancel)).setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK).build();
                    btnFingerprintRecord.setEnabled(true);
                    btnFingerprintCheckin.setEnabled(true);
                    btnFingerprintCheckout.setEnabled(true);
                } else {
                    LoggerUtil.log(LOG_TAG, "initializeBuiltInScanners scanner not available.");
                    btnFingerprintRecord.setEnabled(false);
                    btnFingerprintCheckin.setEnabled(false);
                    btnFingerprintCheckout.setEnabled(false);
                }

            }
        } else {
            LoggerUtil.log("LOG_TAG", "initializeBuiltInScanners ALLOW_VERIFY_BY_CLIENT is disabled.");
            isBiometricScannerAvailable = false;
            isBiometricTemplateAvailable = false;
            biometricManager = null;
            promptInfo = null;
            btnFingerprintRecord.setEnabled(false);
            btnFingerprintCheckin.setEnabled(false);
            btnFingerprintCheckout.setEnabled(false);
            if (snackBar != null && !Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ENABLE_SELF_ENROLLMENT))) {  //Self enroll snackbar also uses the same view
                snackBar.dismiss();
            }
        }
    }

    /**
     * valueOf throws on a missing or unknown setting, so callers depend on MANUAL_CAPTURE_START
     * always holding a constant name. In the ping the exception is caught by the outer handler and
     * only ends that pass.
     */
    private boolean isManualEventSelection() {
        return SettingsKey.ManualCaptureStartTypes.valueOf(DeviceSettings.getDeviceSetting(SettingsKey.MANUAL_CAPTURE_START))
                == SettingsKey.ManualCaptureStartTypes.CHECK_IN_CHECKOUT_SELECTION;
    }

    /**
     * The callbacks live in a field, not in the arguments bundle. An instance the system
     * re-creates through the no-argument constructor therefore has none, and many call sites check
     * mainFragmentCallbacks for null.
     */
    public static V5Fragment newInstance(MainFragmentCallbacks mainFragmentCallbacks) {
        V5Fragment fragment = new V5Fragment();
        fragment.setMainFragmentCallbacks(mainFragmentCallbacks);
        return fragment;
    }

    /**
     * Has three outcomes when locations are restricted. If the current fix is inside an allowed
     * area, the event is sent at once. If it is not, and the location manager uses Play services,
     * a permission dialog or a settings check leads to HandleLocationRestrictionsTask. Any other
     * manager just restarts capture without sending anything.
     */
    private void recordEvent(Bitmap frameImage, EventType eventType, String empCode) {
        if (LocationUtil.isRestricted(DeviceSettings.getRestrictedLocations())) {
            NCheckLocation location = LocationService.getLocationManager().getCurrentBestNCheckLocation(getActivity());
            if (LocationUtil.checkInsideRestrictedArea(location, DeviceSettings.getRestrictedLocations())) {
                processEvent = new ProcessEvent(location, eventType, empCode);
                processEvent.execute(frameImage);
            } else {
                if (LocationService.getLocationManager() instanceof PlayServiceLocationManagerImpl) {
                    // From Android 12 a user can grant only approximate location. Without the fine
                    // permission, the accuracy dialog is shown, and its action only resumes
                    // capture, so the user must retry after granting precise location.
                    if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        locationAccuracyDialog = LocationAccuracyDialog.newInstance(getActivity(), () -> {
                            if (captureDeviceFragment != null) {
                                captureDeviceFragment.startCapture();
                            }
                        });
                        locationAccuracyDialog.show(getChildFragmentManager(), LocationAccuracyDialog.TAG);
                    } else {
                        ((PlayServiceLocationManagerImpl) LocationService.getLocationManager()).checkLocationSettings(new OnCompleteListener<LocationSettingsResponse>() {
                            @Override
                            public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                                try {
                                    // getResult throws ApiException when the location settings are
                                    // not met. The two known status codes get a warning toast, and
                                    // other codes pass silently.
                                    task.getResult(ApiException.class);
                                } catch (ApiException exception) {
                                    switch (exception.getStatusCode()) {
                                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                            // Location settings are not satisfied, but could be fixed by the user.
                                            EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.enable_high_accuracy_mode, getActivity());
                                            break;
                                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                            // Location settings are not satisfied and cannot be changed.
                                            EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.cannot_change_location_settings, getActivity());
                                            break;
                                    }
                                }
                                // Runs after both success and failure of the settings check, so
                                // the task itself re-checks the service and permission before
                                // waiting for a fix.
                                handleLocationRestrictionsTask = new HandleLocationRestrictionsTask(empCode, frameImage);
                                handleLocationRestrictionsTask.execute();
                            }
                        });
                    }
                } else {
                    // Without the Play services manager there is no settings flow to offer, so the
                    // frame is dropped and the camera restarts.
                    if (captureDeviceFragment != null) {// resume capturing
                        captureDeviceFragment.startCapture();
                    }
                }
            }
        } else {
            // No restriction applies, so the current best fix is sent as is. It may be null, in
            // which case ProcessEvent sends negative-infinity coordinates.
            NCheckLocation location = LocationService.getLocationManager().getCurrentBestNCheckLocation(getActivity());
            processEvent = new ProcessEvent(location, eventType, empCode);
            processEvent.execute(frameImage);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_v5, container, false);
    }

    /**
     * The first pass runs 5 seconds after onStart. Each later pass starts 300 seconds after the
     * previous one ends, because fixed delay counts from completion, not start. The whole body
     * runs on the executor thread, so every view change inside is posted to the UI thread.
     */
    private void schedulePingTask() {
        scheduledPingTaskExecutor = Executors.newSingleThreadScheduledExecutor();
        scheduledPingTaskExecutor.scheduleWithFixedDelay(() -> {
            if (isUpdating) {
                LoggerUtil.log(LOG_TAG, "Already updating");
            } else {
                isUpdating = true;
                LoggerUtil.log(LOG_TAG, "Update device");

                DebugUtil.delay(false);

                // Read before updateDevice overwrites the settings, so the UI block below can tell
                // whether the server switched multiface mode during this pass.
                boolean prevMultiFaceEnabled = Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.MULTIFACE_MODE));
                try {
                    NCheckResponse<DeviceView> response = DataService.updateDevice(DeviceSettings.getDevice(BuildConfig.VERSION_NAME));
                    if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                        DeviceView deviceView = response.getReturnValue();
                        // Refreshes the check-out reminder from the server's last event. It also
                        // runs when the person has no current status, so a stale reminder can be
                        // cleared.
                        if (deviceView.getLastEventlog() != null || deviceView.getPersonCurrentStatus() == null) {
                            NotificationUtil.checkAndUpdate(getActivity(), deviceView.getLastEventlog(), AppSettings.isCheckOutNotificationEnabled(getActivity()));
                        }

                        try {
                            // A true result means the new device view was stored. Work hours,
                            // authentication mode and controls are refreshed only then, and a
                            // false result hides the work-hour display.
                            if (DeviceSettings.updateDevice(deviceView)) {
                                mServerWorkedHours = DeviceSettings.getLastWorkHourReport() != null && DeviceSettings.getLastWorkHourReport().getWorkHours() != null ? DeviceSettings.getLastWorkHourReport().getWorkHours() : 0;
                                // The retrieval time is stored before the timer update.
                                // updateWorkHourTimer compares check-out times against it to
                                // decide whether locally counted time is still newer than the
                                // server total. It is written with the same formatter that later
                                // parses it.
                                if ((DeviceSettings.isPersonalRegistration() || BuildConfig.APP_TYPE.equals(Application.BIO_ATTENDANCE.name())) ){
                                    Date date = Calendar.getInstance().getTime();
                                    AppSettings.setWorkHourRetrievalDateTime(getActivity(), DateUtil.getYMDHMSSFormat().format(date));
                                    updateWorkHourTimer(DeviceSettings.getLastEventlog(),true);
                                }else {
                                    getActivity().runOnUiThread(() -> {
                                        if (mainFragmentCallbacks != null) {
                                            mainFragmentCallbacks.hideWorkHours(false);
                                        }
                                    });
                                }
                                // updateAuthenticationMode may add or remove the camera fragment,
                                // so it runs before the multiface and scanner refresh, which act
                                // on that fragment. The scanner probe must precede
                                // handleEventSelectionControls, which reads its flags.
                                getActivity().runOnUiThread(() -> {
                                    updateAuthenticationMode();
                                    if (mainFragmentCallbacks != null) {
                                        mainFragmentCallbacks.deviceUpdateReceived();
                                    }
                                    boolean newMultiFaceEnabled = Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.MULTIFACE_MODE));
                                    // For example, a server change from false to true shows the
                                    // capture button and enables multiface with a toast. A change
                                    // to false forces the session off without asking.
                                    if (newMultiFaceEnabled != prevMultiFaceEnabled) {
                                        updateCaptureButton(true);
                                        updateMultiFaceMode(Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.MULTIFACE_MODE)));
                                    }
                                    initializeBuiltInScanners();
                                    handleEventSelectionControls();
                                });
                            } else {
                                mServerWorkedHours = 0;
                                if (mainFragmentCallbacks != null) {
                                    getActivity().runOnUiThread(() -> {
                                        mainFragmentCallbacks.hideWorkHours(false);
                                    });
                                }
                            }

                            // In automatic mode a type left over from an earlier button click
                            // would otherwise be sent with the next captured frame.
                            if(!isManualEventSelection()){
                                eventType = null;
                            }

                        } catch (DeviceUpdateException e) {
                            LoggerUtil.log(LOG_TAG, "Failed to update Device settings with device view!", e);
                            mServerWorkedHours = 0;
                            if (mainFragmentCallbacks != null) {
                                getActivity().runOnUiThread(() -> {
                                    mainFragmentCallbacks.hideWorkHours(false);
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    LoggerUtil.log(LOG_TAG, "Exception on schedulePingTask : ", e);
                } finally {
                    isUpdating = false;
                }
            }
        }, 5, 300, TimeUnit.SECONDS);
    }

    /**
     * Sends one event. The parameter is the frame, or null for fingerprint and button events, and
     * the result is one of the codes below. The network work happens in doInBackground, and
     * onPostExecute turns the stored server response into a dialog or a toast.
     */
    private class ProcessEvent extends AsyncTaskExecutorService<Bitmap, Integer, Integer> {
        /**
         * Result codes passed from doInBackground to onPostExecute. Only SUCCESS and FAIL are
         * returned by doInBackground.
         */
        private static final int SUCCESS = 0x1;
        private static final int FAIL = 0x2;
        private static final int IMAGE = 0x3;

        /**
         * Replaced only by the four-argument constructor, which the location bypass dialog uses to
         * send the comment the user typed.
         */
        private String bypassComment = "";
        /**
         * Written on the worker thread and read later by onPostExecute and by the dialog
         * listeners, which reach into it for the appointment id.
         */
        private NCheckResponse<EventReport> retVal;
        private NCheckLocation lastLocation;
        private byte[] outputImage;
        /**
         * Holds the start time from onPreExecute until the total execution time is logged on
         * success.
         */
        private long totalTime;
        private EventType eventType;
        private String empCode;
        /**
         * Kept so onCancelled can dismiss whichever feedback dialog this task opened.
         */
        private BaseFeedbackViewFragment feedbackViewFragment;

        ProcessEvent(NCheckLocation location, EventType eventType, String empCode) {
            lastLocation = location;
            this.eventType = eventType;
            this.empCode = empCode;
        }

        ProcessEvent(String bypassComment, NCheckLocation location, EventType eventType, String empCode) {
            this.bypassComment = bypassComment;
            lastLocation = location;
            this.eventType = eventType;
            this.empCode = empCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            totalTime = System.currentTimeMillis();
            // Personal registrations verify one known person, while shared devices identify among
            // many, so the progress text differs.
            if (DeviceSettings.isPersonalRegistration()) {
                ProgressIndicatorUtil.showProgressIndicator(getActivity(), getString(R.string.progress), getString(R.string.verifying), Boolean.FALSE);
            } else {
                ProgressIndicatorUtil.showProgressIndicator(getActivity(), getString(R.string.progress), getString(R.string.identifying), Boolean.FALSE);
            }

        }

        @Override
        protected Integer doInBackground(Bitmap image) {
            LoggerUtil.log(LOG_TAG, "Starting actual execution after call:" + (System.currentTimeMillis() - totalTime));
            long startTime = System.currentTimeMillis();
            long endTime;
            // Compressed at the quality from app settings. Without a frame outputImage stays null
            // and no face data is attached.
            if (image != null) {
                outputImage = BitmapUtil.toCompressedByteArray(image, AppSettings.getCompressQuality(getActivity()));
                LoggerUtil.log(LOG_TAG, "Prepare Image:" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }
            // Negative infinity is sent for both coordinates when no fix exists, since zero would
            // be a real place.
            double longitude = Double.NEGATIVE_INFINITY, latitude = Double.NEGATIVE_INFINITY;
            String address = "";
            if (lastLocation != null) {
                longitude = lastLocation.getLongitude();
                latitude = lastLocation.getLatitude();
                address = lastLocation.getAddress();
            }
            RegisterEventData request = new RegisterEventData();

            List<EventIdData> registerEventIdDataList;
            // With no image the id data list is empty, and the event depends on the employee code
            // set below.
            if (outputImage != null) {
                EventIdData idData = new EventIdData();
                idData.setPeripheral(DeviceSettings.getPeripheral(IdDataSubType.FACE));
                idData.setIdDataSubType(IdDataSubType.FACE);
                idData.setRawData(outputImage);
                registerEventIdDataList = Collections.singletonList(idData);
            } else {
                registerEventIdDataList = new ArrayList<>();
            }
            request.setRegisterEventIdData(registerEventIdDataList);
            request.setBypass(bypassComment);
            request.setLat(latitude);
            request.setLon(longitude);
            request.setEmployeeCode(empCode);
            request.setAddress(address);
            // The device's current UTC offset in seconds, daylight saving included. For example,
            // UTC+05:30 gives 19,800,000 ms, sent as 19800.
            request.setTimezone(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
            request.setTime(DateUtil.getYMDHMSSFormat().format(new Date()));
            request.setEventType(eventType);

            endTime = System.currentTimeMillis();
            LoggerUtil.log(LOG_TAG, "Time takes to process event: " + (endTime - startTime));
            int id;
            // A cancel that arrives before this point skips the network call and yields FAIL.
            if (!isCancelling()) {
                retVal = DataService.registerEvent(request);
                LoggerUtil.log(LOG_TAG, "Time takes to record event: " + (System.currentTimeMillis() - endTime));
                if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                    // Runs on this worker thread because it may fetch a thumbnail over the
                    // network.
                    updateCache(retVal.getReturnValue().getEventLog().getPerson());
                }
                if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                    id = SUCCESS;
                    // The upload runs on its own executor, so the result reaches the UI without
                    // waiting for it. Fingerprint and button events send no image.
                    if (image != null) {//update image only if a fresh image is captured
                        updateEventlogImage(retVal.getReturnValue().getEventLog().getEventId(), outputImage);
                    }
                } else {
                    id = FAIL;
                    LoggerUtil.log(LOG_TAG, "Failed to identify" + retVal.getStatusCode());
                    // A positive error event id means the server stored the failed attempt, so the
                    // frame is attached to it. The same id is later used by self-enrollment.
                    if (retVal.getReturnValue() != null && retVal.getReturnValue().getErrorEventId() > 0) {
                        if (image != null) {//update image only if a fresh image is captured
                            updateUnidentifiedImage(retVal.getReturnValue().getErrorEventId(), outputImage);
                        }
                    }
                }
            } else {
                LoggerUtil.log(LOG_TAG, "ProcessEvent doInBackground isCancelled:" + isCancelling());
                id = FAIL;
            }
            return id;
        }


        @Override
        protected void onPostExecute(Integer retId) {
            // A cancelled task leaves the screen to onCancelled. A destroyed activity cannot show
            // dialogs or toasts.
            if (isCancelling() || getActivity().isDestroyed()) {
                return;
            }
            // Any of these buttons may have started this task and disabled itself, so all of them
            // are re-enabled whatever the outcome.
            captureCheckin.setEnabled(true);
            captureCheckout.setEnabled(true);
            btnFingerprintRecord.setEnabled(true);
            btnFingerprintCheckout.setEnabled(true);
            btnFingerprintCheckin.setEnabled(true);

            ProgressIndicatorUtil.dismiss();

            switch (retId) {
                case SUCCESS:
                    // Events with no task fall back to a default task built from the shift start
                    // and end settings. Long.parseLong throws if either setting is missing.
                    com.pelnenor.commonutils.bo.Task task = retVal.getReturnValue().getEventLog().getTask();
                    if (task == null) {
                        long shiftStartTime = Long.parseLong(DeviceSettings.getDeviceSetting(SettingsKey.SHIFT_START_TIME));
                        long shiftEndTime = Long.parseLong(DeviceSettings.getDeviceSetting(SettingsKey.SHIFT_END_TIME));
                        task = new com.pelnenor.commonutils.bo.Task().getDefaultTask(shiftStartTime, shiftEndTime);
                    }

                    EventlogView eventlogView = new EventlogView(retVal.getReturnValue().getEventLog(), task);
                    // Must run before TempEventStore.eventReport is replaced and before the last
                    // event log is stored below. updateWorkHourTimer reads both as the previous
                    // check-in when it adds local worked time for a check-out.
                    if(DeviceSettings.isPersonalRegistration()) {
                        updateWorkHourTimer(eventlogView, false);
                    }
                    // Saved before the store is overwritten, so a cancel can restore the reminder
                    // for the event that came before.
                    Eventlog previousEventLog = TempEventStore.eventReport != null ? TempEventStore.eventReport.getEventLog() : null;

                    TempEventStore.eventReport = retVal.getReturnValue();

                    NotificationUtil.checkAndUpdate(getActivity(), eventlogView, AppSettings.isCheckOutNotificationEnabled(getActivity()));
                    FragmentManager fm = getChildFragmentManager();
                    // Dialogs are shown only while the fragment is visible. The reminder and
                    // stored report above are updated either way.
                    if (isVisible()) {
                        if (BuildConfig.APP_TYPE.equals(Application.BIO_ATTENDANCE.name())) {
                            // Attendance builds show the self-enroll dialog. Cancelling it both
                            // dismisses it and asks the server to cancel the new event, passing
                            // true so local state is rolled back.
                            SelfEnrollFragment feedbackViewFragment = new SelfEnrollFragment();
                            this.feedbackViewFragment = feedbackViewFragment;
                            feedbackViewFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitle);
                            feedbackViewFragment.setCancelEventListener(() -> {
                                feedbackViewFragment.dismiss();
                                LoggerUtil.log(LOG_TAG, hashCode() + " Dismissing");
                                cancelLastEvent(true, previousEventLog);
                            });
                            if (feedbackViewFragment.isVisible()) {
                                feedbackViewFragment.dismiss();
                            }
                            if (!isCancelling()) {
                                feedbackViewFragment.show(fm, "SelfEnrollFragment_dialog");
                            }
                        } else if (BuildConfig.APP_TYPE.equals(Application.VISITOR_CONTROL_LITE.name())) {
                            // A non-empty template from the visit schedule selects the custom
                            // feedback dialog. Otherwise the standard dialog is used.
                            if (retVal.getReturnValue().getVisitScheduleConfig().getFeedbackViewTemplate().length() > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putString(BaseFeedbackViewFragment.VERSION_NAME, BuildConfig.VERSION_NAME);
                                CustomFeedbackViewDialogFragment feedbackViewFragment = CustomFeedbackViewDialogFragment.newInstance();
                                this.feedbackViewFragment = feedbackViewFragment;
                                feedbackViewFragment.setArguments(bundle);
                                feedbackViewFragment.setCaptureNextListener(() -> {
                                    feedbackViewFragment.dismiss();

                                });
                                feedbackViewFragment.setCancelEventListener(() -> {
                                    // Visitor cancels pass false, so only the server cancel and
                                    // the toast happen, with no local notification or report
                                    // rollback.
                                    cancelLastEvent(false, previousEventLog);
                                    feedbackViewFragment.dismiss();

                                });
                                feedbackViewFragment.setOpenAppointmentListener(() -> {
                                    if (mainFragmentCallbacks != null) {
                                        mainFragmentCallbacks.openAppointment(retVal.getReturnValue().getVisitAppointment().getId());
                                    }
                                });
                                feedbackViewFragment.setFeedbackViewTemplate(retVal.getReturnValue().getVisitScheduleConfig().getFeedbackViewTemplate());
                                if (!isCancelling()) {
                                    feedbackViewFragment.show(fm, "CustomFeedbackViewDialogFragment_dialog");
                                }
                            } else {
                                FeedbackViewDialogFragment feedbackViewFragment = FeedbackViewDialogFragment.newInstance();
                                this.feedbackViewFragment = feedbackViewFragment;
                                feedbackViewFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_no_title);
                                feedbackViewFragment.setCaptureNextListener(() -> {
                                    feedbackViewFragment.dismiss();

                                });
                                feedbackViewFragment.setCancelEventListener(() -> {
                                    cancelLastEvent(false, previousEventLog);
                                    feedbackViewFragment.dismiss();

                                });
                                feedbackViewFragment.setOpenAppointmentListener(() -> {
                                    if (mainFragmentCallbacks != null) {
                                        mainFragmentCallbacks.openAppointment(retVal.getReturnValue().getVisitAppointment().getId());
                                    }
                                });

                                if (feedbackViewFragment.isAdded()) {
                                    feedbackViewFragment.dismiss();
                                }
                                if (!isCancelling()) {
                                    feedbackViewFragment.show(fm, "FeedbackViewDialogFragment_dialog");
                                }
                            }
                        }
                    }

                    LoggerUtil.log(LOG_TAG, "\nTotal ExecutionTime: " + (System.currentTimeMillis() - totalTime));
                    // Personal registrations store the new event as the last event log, which the
                    // next timer update reads as the device's last check-in.
                    if (DeviceSettings.isPersonalRegistration()) {
                        task = TempEventStore.eventReport.getEventLog().getTask();
                        if (task == null) {
                            long shiftStartTime = Long.parseLong(DeviceSettings.getDeviceSetting(SettingsKey.SHIFT_START_TIME));
                            long shiftEndTime = Long.parseLong(DeviceSettings.getDeviceSetting(SettingsKey.SHIFT_END_TIME));
                            task = new com.pelnenor.commonutils.bo.Task().getDefaultTask(shiftStartTime, shiftEndTime);
                        }
                        DeviceSettings.setLastEventlog(new EventlogView(TempEventStore.eventReport.getEventLog(), task));
                    }


                    break;
                case IMAGE:
                    break;
                // Each server status maps to one toast. A null response shows the no-faces info
                // toast instead of an error.
                case FAIL:
                    if (retVal != null) {
                        if (retVal.getStatusCode() != null) {
                            switch (retVal.getStatusCode()) {
                                case ALREADY_CHECKIN:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.already_checkin, getActivity());
                                    break;
                                case ALREADY_CHECKOUT:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.already_checkout, getActivity());
                                    break;
                                case DEVICE_NOT_AVAILABLE:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.device_blocked, getActivity());
                                    break;
                                case PERIPHERAL_NOT_AVAILABLE:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.camera_blocked, getActivity());
                                    break;
                                case CUSTOMER_BLOCKED:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.customer_blocked, getActivity());
                                    break;
                                case DEVICE_NOT_REGISTERED:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.device_not_registered_check, getActivity());
                                    break;
                                case NO_MATCH_FOUND:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.face_not_recognized, getActivity());
                                    break;
                                case ATTENDANCE_NOT_ALLOWED:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.user_blocked_using_this_device, getActivity());
                                    break;
                                case TASK_NOT_AVAILABLE:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.no_shifts_available, getActivity());
                                    break;
                                case NO_TEMPLATES_AVAILABLE:
                                    // With self-enrollment on, the failed attempt's error event id
                                    // is offered in a snackbar, so the person can enroll the face
                                    // from that stored frame.
                                    if (Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ENABLE_SELF_ENROLLMENT))) {
                                        long unidentifiedEventId = retVal.getReturnValue().getErrorEventId();
                                        showEnrollBiometricView(unidentifiedEventId);
                                    } else {
                                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.no_faces_available, getActivity());
                                    }

                                    break;
                                case UNKNOWN_ERROR:
                                    if (DeviceSettings.isPersonalRegistration()) {
                                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.fail_to_verify, getActivity());
                                    } else {
                                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.fail_to_identify, getActivity());
                                    }
                                    break;
                                case LOCATION_RESTRICTED:

                                    // Recomputes the restriction verdict for the location that was
                                    // sent, to pick a message. For example, a distance of 250 with
                                    // a radius of 100 reports the distance and accuracy. A
                                    // distance inside the radius that was still refused is
                                    // reported as insufficient accuracy.
                                    LocationRestrictionInfo locationInfo = LocationUtil.checkInsideRestrictedAreaWithInfo(lastLocation, DeviceSettings.getRestrictedLocations());
                                    if (locationInfo.isAccepted() && locationInfo.isBypassable()) {
                                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.location_restricted, getActivity());
                                    } else {
                                        if (!locationInfo.isLocationAvailable()) {
                                            EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.location_not_available_check_settings, getActivity());
                                        } else if (locationInfo.getDistance() > locationInfo.getRadius()) {
                                            EventToast.showToast(EventToast.EventToastLevel.ERROR, getString(R.string.location_away_from_restricted, locationInfo.getDistance(), locationInfo.getCurrentAccuracy()), getActivity());
                                        } else {
                                            EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.location_accuracy_not_enough, getActivity());
                                        }
                                    }

                                    break;
                                case INVALID_CLIENT_TIME:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.check_time_settings, getActivity());
                                    break;
                                case TASK_RESTRICTED:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.attendance_time_restricted, getActivity());
                                    break;
                                case NO_VALID_VISIT_FOUND:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.no_visit_found, getActivity());
                                    break;
                                case IS_ON_RESTRICTED_LEAVE:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.is_on_restricted_leave, getActivity());
                                    break;
                                case MULTIPLE_MATCHING:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.multiple_matching, getActivity());
                                    break;
                                case SOCKET_TIMEOUT:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.cannot_connect, getActivity());
                                    break;
                                case SPOOF_DETECTED:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.spoof_detected, getActivity());
                                    break;
                                case MATCHING_SERVER_ERROR:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.matching_server_error, getActivity());
                                    break;
                                case FAILED_TO_EXTRACT:
                                    // The server's detailed error type picks a more specific hint.
                                    // A missing detail falls back to the generic extraction
                                    // message.
                                    if (retVal.getReturnValue().getUnidentifiedEventlogView() != null && retVal.getReturnValue().getUnidentifiedEventlogView().getErrorEventType() != null) {
                                        switch (retVal.getReturnValue().getUnidentifiedEventlogView().getErrorEventType()) {
                                            case FAILED_TO_EXTRACT:
                                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.extraction_failed, getActivity());
                                                break;
                                            case BAD_LIGHTING:
                                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.failed_to_identify_try_lighting, getActivity());
                                                break;
                                            case BAD_POSE:
                                            case OCCLUSION:
                                            case BAD_CONTRAST:
                                            case TOO_NOISY:
                                            case BAD_SHARPNESS:
                                            case BAD_EXPOSURE:
                                            case BAD_DYNAMIC_RANGE:
                                            case BAD_OBJECT:
                                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.failed_to_identify_try_again, getActivity());
                                                break;
                                            case SPOOF_DETECTED:
                                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.spoof_detected, getActivity());
                                                break;
                                            case MASK_DETECTED:
                                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.mask_detected, getActivity());
                                                break;
                                            case BIOMETRIC_MATCHER_ERROR:
                                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.matching_server_error, getActivity());
                                                break;
                                            default:
                                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.failed, getActivity());
                                        }
                                    } else {
                                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.extraction_failed, getActivity());
                                    }
                                    break;
                                default:
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.failed, getActivity());
                            }
                        } else {
                            EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.failed, getActivity());
                        }
                    } else {
                        EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.no_faces_detected, getActivity());
                    }
                    break;
            }
            // Runs for every result code, so the camera resumes after success and failure alike.
            if (captureDeviceFragment != null) {
                captureDeviceFragment.startCapture();
            }
        }

        /**
         * Sends the cancel request on a fresh executor, then updates the UI. The local rollback
         * happens only when the server confirms and the call came from a dismissed self-enroll
         * dialog. It then re-posts the reminder for the previous event or, if there was none,
         * clears all notifications.
         */
        private void cancelLastEvent(boolean dismissed, Eventlog previousEventLog) {
            EventlogView eventlogView = null;
            if (dismissed && previousEventLog != null) {
                com.pelnenor.commonutils.bo.Task task = previousEventLog.getTask();
                if (task == null) {
                    long shiftStartTime = Long.parseLong(DeviceSettings.getDeviceSetting(SettingsKey.SHIFT_START_TIME));
                    long shiftEndTime = Long.parseLong(DeviceSettings.getDeviceSetting(SettingsKey.SHIFT_END_TIME));
                    task = new com.pelnenor.commonutils.bo.Task().getDefaultTask(shiftStartTime, shiftEndTime);
                }
                eventlogView = new EventlogView(previousEventLog, task);
            }
            EventlogView finalEventlogView = eventlogView;
            ExecutorService e = Executors.newSingleThreadExecutor();
            e.submit(() -> {
                NCheckResponse status = DataService.cancelLastEvent();
                LoggerUtil.log(LOG_TAG, "ProcessEvent cancelLastEvent status: " + (status.getStatusCode() != null ? status.getStatusCode().toString() : "null"));
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Local work hours and the stored report are reset only after the server
                        // confirms the cancel, so a failed request leaves them as they were.
                        if (status.getStatusCode() == NCheckResponseStatus.SUCCESS && dismissed) {
                            if (DeviceSettings.isPersonalRegistration()) {
                                mServerWorkedHours = 0;
                                if (!isCancelling()) {
                                    mainFragmentCallbacks.hideWorkHours(false);
                                }
                            }


                            if (finalEventlogView != null) {
                                NotificationUtil.checkAndUpdate(getActivity(), finalEventlogView, AppSettings.isCheckOutNotificationEnabled(getActivity()));
                            } else {
                                NotificationUtil.cancelNotifications(getActivity());
                            }
                            TempEventStore.eventReport = null;
                        }
                        if (!isCancelling()) {
                            EventToast.showToast(status.getStatusCode() == NCheckResponseStatus.SUCCESS ? EventToast.EventToastLevel.INFO : EventToast.EventToastLevel.ERROR,
                                    status.getStatusCode() == NCheckResponseStatus.SUCCESS ? "Last event canceled!" : "Failed to cancel the last event!", getActivity());
                        }
                    }
                });
            });
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Caches the person's photo for later screens. The thumbnail carried on the person is used
         * first; otherwise it is fetched and Base64-decoded. A successful response with no value
         * stores null.
         */
        private void updateCache(Person person) {
            if (!CacheStorage.isValidImageAvailable(person.getSystemId())) {
                if (person.getThumbnail() != null) {
                    CacheStorage.setImageHash(person.getSystemId(), person.getThumbnail());
                } else {
                    NCheckResponse<String> response = DataService.getUserThumbnail(person);
                    if (response != null) {
                        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                            CacheStorage.setImageHash(person.getSystemId(),
                                    response.getReturnValue() != null ? Base64.decode(response.getReturnValue(), Base64.DEFAULT) : null);
                        }
                    }
                }
            }
        }

        /**
         * Fire and forget: the event is already recorded, and the frame is attached afterwards
         * with no template data.
         */
        private void updateEventlogImage(final long eventId, final byte[] image) {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.submit(() -> {
                long startTime = System.currentTimeMillis();
                EventIdData eventIdData = new EventIdData();
                eventIdData.setPeripheral(DeviceSettings.getPeripheral(IdDataSubType.FACE));
                eventIdData.setIdDataSubType(IdDataSubType.FACE);
                eventIdData.setRawData(image);
                eventIdData.setTemplateData(null);

                DataService.setEventlogIdData(eventId, eventIdData);
                long endTime = System.currentTimeMillis();
                LoggerUtil.log(LOG_TAG, "Time takes to updateEventlogImage: " + (endTime - startTime));
            });

        }

        private void updateUnidentifiedImage(final long eventId, final byte[] image) {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.submit(() -> {
                long startTime = System.currentTimeMillis();
                // Integer division by 1000. For example, a 245,760-byte image logs as 245 Kb.
                LoggerUtil.log(LOG_TAG, "UnIdentified image size: " + image.length / 1000 + " Kb");
                UnIdentifiedIdData eventIdData = new UnIdentifiedIdData();
                eventIdData.setPeripheral(DeviceSettings.getPeripheral(IdDataSubType.FACE));
                eventIdData.setIdDataSubType(IdDataSubType.FACE);
                eventIdData.setRawData(image);
                eventIdData.setTemplateData(null);

                DataService.setUnIdentifiedIdData(eventId, eventIdData);
                LoggerUtil.log(LOG_TAG, "UnIdentified image uploaded!");
                long endTime = System.currentTimeMillis();
                LoggerUtil.log(LOG_TAG, "Time takes to updateUnidentifiedImage: " + (endTime - startTime));
            });

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            LoggerUtil.log(LOG_TAG, "ProcessEvent onCancelled true ");
            if (getActivity().isDestroyed()) {
                return;
            }
            ProgressIndicatorUtil.dismiss();
            if (feedbackViewFragment != null) {
                if (feedbackViewFragment.isVisible()) {
                    feedbackViewFragment.dismiss();
                }
            }
            if (captureDeviceFragment != null) {
                captureDeviceFragment.startCapture();
            }
        }

    }

    @Override
    public void onFaceCaptureCompleted(Bitmap image) {
        if (playShutter && mPlayer != null) {
            mPlayer.start();
        }

        if (!DeviceSettings.isPersonalRegistration() && AppSettings.isMultifaceEnabled(getActivity())) {
            getActivity().runOnUiThread(() -> new MultiFaceSessionTask(image).execute());
        } else {
            getActivity().runOnUiThread(() -> recordEvent(image, eventType, null));
        }
    }

    /**
     * Loads the device's group members into GroupPersonStore and resets the multiface session. A
     * failed response keeps the old group data and only logs.
     */
    private class UpdateGroupUsersTask extends AsyncTaskExecutorService<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void v) {
            NCheckResponse<PageData<Person>> response = DataService.getDeviceGroupUsers();
            if (response != null && response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                GroupPersonStore.loadData(response.getReturnValue().getData());
                MultifaceSession.resetSession();
            } else {
                LoggerUtil.log(LOG_TAG, "Cannot obtain group status");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressIndicatorUtil.showProgressIndicator(getActivity(), getString(R.string.progress), getString(R.string.check_registration_status), Boolean.FALSE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ProgressIndicatorUtil.dismiss();
        }
    }

    /**
     * Refreshes the group list before each session, then passes the frame through the static
     * MultifaceSession and opens the session activity.
     */
    private class MultiFaceSessionTask extends AsyncTaskExecutorService<Void, Void, Void> {

        private Bitmap image;

        public MultiFaceSessionTask(Bitmap image) {
            this.image = image;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            synchronizeProgressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void v) {

            NCheckResponse<PageData<Person>> response = DataService.getDeviceGroupUsers();
            if (response != null && response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                GroupPersonStore.loadData(response.getReturnValue().getData());
                MultifaceSession.resetSession();
            } else {
                LoggerUtil.log(LOG_TAG, "Cannot obtain group status");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            synchronizeProgressView.setVisibility(View.GONE);
            // Set before startActivity so the new activity can read the frame. The camera is
            // restarted behind it.
            MultifaceSession.setCapturedImage(image);
            startActivity(new Intent(getActivity(), MultiFaceSessionActivity.class));
            updateCaptureButton(true);
            if (captureDeviceFragment != null) {
                captureDeviceFragment.startCapture();
            }
        }
    }

    /**
     * Runs the location checks in order: service enabled, fine permission, then waiting for a fix.
     * Each stage is published so the message can follow along. A failed check returns false and
     * the flags show which stage failed.
     */
    private class HandleLocationRestrictionsTask extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        private static final int CHECK_LOCATION_SERVICE_ENABLED = 0x2;
        private static final int WAITING_FOR_LOCATION = 0x4;
        private static final int PERMISSION_CHECK = 0x3;
        /**
         * At most 10,000 ms of waiting, polled every 100 ms, which is about 100 polls.
         */
        private static final int TIMEOUT = 10 * 1000;
        private Bitmap image;
        private LocationByPassDialog locationByPassDialog;
        private String empCode;
        private TextView textMessage;
        private boolean checkLocationServiceSuccess = false, permissionCheckSuccess = false;

        /**
         * Captured when the task is constructed. If the wait below ends without a fix, this
         * earlier value, possibly null, is what proceedForEvent receives.
         */
        NCheckLocation location = LocationService.getLocationManager().getCurrentBestNCheckLocation(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_location_update, null);
            // onProgressUpdate writes the stage messages into this text view.
            textMessage = view.findViewById(R.id.txtUserMessage);
            builder.setView(view);

            ProgressIndicatorUtil.showProgressIndicator(getActivity(), null, "", Boolean.FALSE);
        }

        @Override
        protected Boolean doInBackground(Void v) {

            publishProgress(CHECK_LOCATION_SERVICE_ENABLED);
            DebugUtil.delay(false);
            if (LocationUtil.isLocationServiceEnabled(getActivity())) {
                checkLocationServiceSuccess = true;
            } else {
                // Returning early leaves checkLocationServiceSuccess false, which onPostExecute
                // uses to pick the service warning.
                return Boolean.FALSE;
            }
            if (isCancelling()) {
                return false;
            }
            publishProgress(PERMISSION_CHECK);

            DebugUtil.delay(false);
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                permissionCheckSuccess = true;
            } else {
                return Boolean.FALSE;
            }
            publishProgress(WAITING_FOR_LOCATION);

            // Location updates are restarted on the UI thread, while this worker thread polls for
            // the resulting fix.
            getActivity().runOnUiThread(() -> {
                LocationService.getLocationManager().restartLocationUpdates(getActivity());
            });
            long startTime = System.currentTimeMillis();
            while (LocationService.getLocationManager().getCurrentBestNCheckLocation(getActivity()) == null && !isCancelled() && (System.currentTimeMillis() - startTime) < TIMEOUT) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (LocationService.getLocationManager().getCurrentBestNCheckLocation(getActivity()) != null) {
                location = LocationService.getLocationManager().getCurrentBestNCheckLocation(getActivity());
                LoggerUtil.log(LOG_TAG,location.getLatitude()+" "+location.getLongitude());
            }

            // True even when no fix arrived in time. proceedForEvent then handles a null location
            // through the bypass or plain-send path.
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            ProgressIndicatorUtil.dismiss();

            if (aBoolean) {
                proceedForEvent(location);
            } else {
                if (!checkLocationServiceSuccess) {
                    EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.location_service_not_enabled, getActivity());
                } else if (!permissionCheckSuccess) {
                    EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.location_permission_denied, getActivity());
                }
                if (captureDeviceFragment != null) {
                    captureDeviceFragment.startCapture();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (!isCancelling()) {
                switch (values[0]) {
                    case CHECK_LOCATION_SERVICE_ENABLED:
                        textMessage.setText(R.string.check_location_settings);
                        break;
                    case PERMISSION_CHECK:
                        textMessage.setText(R.string.check_location_permissions);
                        break;
                    case WAITING_FOR_LOCATION:
                        textMessage.setText(R.string.waiting_for_location);
                        break;
                }
            }
        }

        public HandleLocationRestrictionsTask(String empCode, Bitmap image) {
            this.empCode = empCode;
            this.image = image;
        }

        /**
         * Has three cases. A fix inside an allowed area sends the event at once. A fix outside, or
         * no fix, opens the bypass dialog when bypass is allowed. Otherwise the event is still
         * sent with what is known, and the server's answer is shown by ProcessEvent. Nothing is
         * sent once this task is cancelled.
         */
        private void proceedForEvent(NCheckLocation location) {
            if (!isCancelling()) {
                if (location != null) {
                    LoggerUtil.log(LOG_TAG, "Location available:" + location.toString());
                    if (LocationUtil.checkInsideRestrictedArea(location, DeviceSettings.getRestrictedLocations())) {
                        processEvent = new ProcessEvent(location, eventType, empCode);
                    } else {
                        if (LocationUtil.isBypassAllowed(DeviceSettings.getRestrictedLocations())) {
                            showBypassDialog(image, getString(R.string.location_not_inside), getString(R.string.enter_bypass_comment), location);
                            return;
                        } else {
                            processEvent = new ProcessEvent(location, eventType, empCode);
                        }
                    }
                } else {
                    LoggerUtil.log(LOG_TAG, "Location not available");
                    if (LocationUtil.isBypassAllowed(DeviceSettings.getRestrictedLocations())) {
                        showBypassDialog(image, getString(R.string.location_not_available), getString(R.string.enter_bypass_comment), location);
                        return;
                    } else {
                        processEvent = new ProcessEvent(location, eventType, empCode);
                    }
                }
                processEvent.execute(image);
            }
        }

        /**
         * Confirming sends a new ProcessEvent with the typed comment and stores it in processEvent
         * so onPause can cancel it. Cancelling only resumes capture.
         */
        private void showBypassDialog(Bitmap image, String title, String message, NCheckLocation location) {
            locationByPassDialog = LocationByPassDialog.newInstance(getActivity(), title, message, (bypassComment) -> {
                processEvent = new ProcessEvent(bypassComment, location, eventType, empCode);
                processEvent.execute(image);
            }, () -> {
                if (captureDeviceFragment != null) {
                    captureDeviceFragment.startCapture();
                }
            });
            locationByPassDialog.show(getChildFragmentManager(), LocationByPassDialog.TAG);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (!getActivity().isDestroyed()) {
                ProgressIndicatorUtil.dismiss();
            }

            if (!getActivity().isDestroyed()) {
                if (locationByPassDialog != null) {
                    if (locationByPassDialog.isVisible()) {
                        locationByPassDialog.dismiss();
                        locationByPassDialog = null;
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutSnackBar = view.findViewById(R.id.lyt_snackbar);


        synchronizeProgressView = view.findViewById(R.id.synchronize_progress_view);

        nonbioView = view.findViewById(R.id.non_bio_view);
        nonBioImage = view.findViewById(R.id.img_non_bio_photo);
        nonBioRecordBtn = view.findViewById(R.id.btn_record);

        nonBioCheckinBtn = view.findViewById(R.id.btn_nonbio_checkin);
        nonBioCheckoutBtn = view.findViewById(R.id.btn_nonbio_checkout);
        nonBioCheckinBtn = view.findViewById(R.id.btn_nonbio_checkin);
        nonBioCheckoutBtn = view.findViewById(R.id.btn_nonbio_checkout);

        captureCheckin = view.findViewById(R.id.button_checkin);
        captureCheckout = view.findViewById(R.id.button_checkout);

        eventSelectionView = view.findViewById(R.id.lyt_event_selection);

        fingerprintView = view.findViewById(R.id.fingerprint_view);
        btnFingerprintRecord = view.findViewById(R.id.btn_fingerprint_record);
        btnFingerprintCheckin = view.findViewById(R.id.btn_fingerprint_checkin);
        btnFingerprintCheckout = view.findViewById(R.id.btn_fingerprint_checkout);

        // Sets eventType to null before the prompt opens, so the success callback records an
        // untyped event. The button stays disabled until the prompt reports an error or the event
        // task finishes.
        btnFingerprintRecord.setOnClickListener(view1 -> {
            if (isBiometricScannerAvailable && isBiometricTemplateAvailable) {
                eventType = null;
                btnFingerprintRecord.setEnabled(false);
                // biometricPrompt is non-null here because both flags are true only after the
                // success branch that builds it.
                biometricPrompt.authenticate(promptInfo);
            }
        });

        btnFingerprintCheckin.setOnClickListener(view1 -> {
            if (isBiometricScannerAvailable && isBiometricTemplateAvailable) {
                eventType = EventType.CHECKIN;
                btnFingerprintCheckin.setEnabled(false);
                biometricPrompt.authenticate(promptInfo);
            }
        });

        btnFingerprintCheckout.setOnClickListener(view1 -> {
            if (isBiometricScannerAvailable && isBiometricTemplateAvailable) {
                eventType = EventType.CHECKOUT;
                btnFingerprintCheckout.setEnabled(false);
                biometricPrompt.authenticate(promptInfo);
            }
        });

        if (mainFragmentCallbacks != null) {
            mainFragmentCallbacks.startLocationService(DeviceSettings.getRestrictedLocations());
        }


        // Sends an untyped event with no image for the registered person. The location rules in
        // recordEvent still apply.
        nonBioRecordBtn.setOnClickListener(v -> {
            recordEvent(null, null, DeviceSettings.getPerson().getEmployeeCode());
        });


        nonBioCheckinBtn.setOnClickListener(v -> {
            recordEvent(null, EventType.CHECKIN, DeviceSettings.getPerson().getEmployeeCode());
        });

        nonBioCheckoutBtn.setOnClickListener(v -> {
            eventType =  EventType.CHECKOUT;
            recordEvent(null, EventType.CHECKOUT, DeviceSettings.getPerson().getEmployeeCode());
        });

        createNotificationChannel();


        // Disables both capture buttons until ProcessEvent re-enables them. The frame returns
        // through onFaceCaptureCompleted, which reads the eventType set here.
        captureCheckin.setOnClickListener(v -> {
            captureCheckin.setEnabled(false);
            captureCheckout.setEnabled(false);
            if (captureDeviceFragment != null) {
                eventType = EventType.CHECKIN;
                captureDeviceFragment.takePicture();
            }
        });

        captureCheckout.setOnClickListener(v -> {
            captureCheckin.setEnabled(false);
            captureCheckout.setEnabled(false);
            if (captureDeviceFragment != null) {
                eventType = EventType.CHECKOUT;
                captureDeviceFragment.takePicture();
            }
        });

        // The speed-dial colours are stored as integer resources, one for the multiface items and
        // one for the info item.
        int speedDialColor = getResources().getInteger(R.integer.floating_menu_multi_face);
        multiFaceOnCameraButton = new SpeedDialActionItem.Builder(speedDialColor, R.drawable.ic_people_white_24dp).create();
        multiFaceOffCameraButton = new SpeedDialActionItem.Builder(speedDialColor, R.drawable.ic_people_off_white_24dp).create();

        speedDialColor = getResources().getInteger(R.integer.floating_menu_multi_info);
        infoButton = new SpeedDialActionItem.Builder(speedDialColor, R.drawable.ic_info_outline_white_24dp).create();

        // Toggles multiface and swaps the speed-dial icon to match. Turning it off may open the
        // confirmation dialog, yet the icon switches immediately. The icon is not swapped when the
        // camera fragment is hidden.
        runnableMultiFaceButton = () -> {
            if (AppSettings.isMultifaceEnabled(getActivity())) {
                enableMultiFace(false, false);
                if (captureDeviceFragment == null || !captureDeviceFragment.isVisible()) {
                    return;
                }
                captureDeviceFragment.replaceSpeedDialActionItemFromMainView(multiFaceOffCameraButton, multiFaceOnCameraButton, runnableMultiFaceButton);
            } else {
                enableMultiFace(true, false);
                if (captureDeviceFragment != null) {
                    if (captureDeviceFragment.isVisible()) {
                        captureDeviceFragment.replaceSpeedDialActionItemFromMainView(multiFaceOnCameraButton, multiFaceOffCameraButton, runnableMultiFaceButton);
                    }
                }
            }
            captureDeviceFragment.updateFloatingActionMenu();
        };


        // Opens the client documentation page on the configured remote host over https. The
        // attendance and visitor builds open different pages.
        runnableinfoButton = () -> {
            String url = "https://" + AppSettings.getRemoteURL(getActivity()) + (BuildConfig.APP_TYPE.equals(Application.BIO_ATTENDANCE.name()) ? "/documentation/en/clients.html#title-face-capture-view" : "/vms_documentation/en/clients.html#title-face-capture-view");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        };

        // Must run before the speed-dial items are added, since it creates captureDeviceFragment
        // for modes that use the camera.
        updateAuthenticationMode();
        updateGroupUsers();

        if (captureDeviceFragment != null) {
            captureDeviceFragment.addSpeedDialActionItemFromMainView(infoButton, runnableinfoButton);
            // Multiface button
            if (!DeviceSettings.isPersonalRegistration() && Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.MULTIFACE_MODE)) && BuildConfig.APP_TYPE.equals(Application.BIO_ATTENDANCE.name())) {
                if (AppSettings.isMultifaceEnabled(getActivity())) {
                    captureDeviceFragment.addSpeedDialActionItemFromMainView(multiFaceOffCameraButton, runnableMultiFaceButton);
                } else {
                    captureDeviceFragment.addSpeedDialActionItemFromMainView(multiFaceOnCameraButton, runnableMultiFaceButton);
                }
            }
        }

        // Personal registrations start the work-hour display from the stored report and last
        // event, forcing a reset of local time. Other devices hide it.
        if(DeviceSettings.isPersonalRegistration()) {
            mServerWorkedHours = DeviceSettings.getLastWorkHourReport() != null && DeviceSettings.getLastWorkHourReport().getWorkHours() != null ? DeviceSettings.getLastWorkHourReport().getWorkHours() : 0;
            updateWorkHourTimer(DeviceSettings.getLastEventlog(),true);
        }else {
            getActivity().runOnUiThread(() -> {
                if (mainFragmentCallbacks != null) {
                    mainFragmentCallbacks.hideWorkHours(false);
                }
            });
        }
    }

    /**
     * Computes the work-hour display from the last event and calls updateWorkHours on the UI
     * thread. Nothing is computed unless both check-in and check-out are allowed and a task
     * instance exists for the current time. In that case a null check-in time and zero hours are
     * passed.
     */
    private void updateWorkHourTimer(EventlogView lastEventlog, boolean forceReset) {
        try {
            // if forceReset = true then lastEventLog is populated from Server end
            long shiftStartTime = Long.parseLong(DeviceSettings.getDeviceSetting(SettingsKey.SHIFT_START_TIME));
            long shiftEndTime = Long.parseLong(DeviceSettings.getDeviceSetting(SettingsKey.SHIFT_END_TIME));
            PeripheralConfiguration peripheralConfiguration = DeviceSettings.getPeripheralConfiguration();

            com.pelnenor.commonutils.bo.Task deviceSettingsTask = lastEventlog.getTaskView() != null ? lastEventlog.getTaskView().getTask() : null;
            long deviceLastCheckInTime = 0;
            long tempLastCheckInTime = 0;
            long workHours = 0;
            long elapsedSinceCheckIn = 0;
            Long checkInTime = null;
            EventlogView validEventLog = null;
            if (peripheralConfiguration.getAllowedEventsList().contains(EventType.CHECKOUT) && peripheralConfiguration.getAllowedEventsList().contains(EventType.CHECKIN)) {
                com.pelnenor.commonutils.bo.Task task = deviceSettingsTask != null ? deviceSettingsTask : new com.pelnenor.commonutils.bo.Task().getDefaultTask(shiftStartTime, shiftEndTime);
                long eventlogCheckTime = DateUtil.getEventTimeLocalMillis(lastEventlog.getEventTime().getTime(), lastEventlog.getEventTimeZone());
                long currentTime = Calendar.getInstance().getTime().getTime();
                TaskInstance taskInstance = TaskInstance.getInstance(task, Calendar.getInstance().getTime());
                if (taskInstance != null) {
                    // A check-in inside the check-in window starts a running timer. For example, a
                    // server total of 3600 with no local time gives 3,600,000 ms already worked.
                    // The elapsed time runs from the check-in to now.
                    if (lastEventlog.getEventType() == EventType.CHECKIN) {
                        if (taskInstance.getCheckInStart().getTime() <= eventlogCheckTime && eventlogCheckTime <= taskInstance.getCheckInEnd().getTime()) {
                            checkInTime = eventlogCheckTime;
                            workHours = (mServerWorkedHours * 1000) + mDeviceWorkedHours;
                            elapsedSinceCheckIn = currentTime - eventlogCheckTime;
                            validEventLog = lastEventlog;
                        }
                    } else {
                        // A forced reset comes from server data, which already includes everything
                        // counted locally, so the local total starts over.
                        if (forceReset) {
                            mDeviceWorkedHours = 0;
                        }
                        if (taskInstance.getCheckOutStart().getTime() <= eventlogCheckTime && eventlogCheckTime <= taskInstance.getCheckOutEnd().getTime()) {
                            checkInTime = eventlogCheckTime;
                            validEventLog = lastEventlog;
                            try {
                                String settingWorkHourRetrievalDateTime = AppSettings.getWorkHourRetrievalDateTime(getActivity());
                                // Local time is added only for check-outs newer than the last
                                // server retrieval. Older check-outs are already in the server
                                // total and would otherwise count twice.
                                if (eventlogCheckTime > DateUtil.getYMDHMSSFormat().parse(settingWorkHourRetrievalDateTime).getTime()) {
                                    if (!forceReset) {
                                        // The device's stored last event and the in-memory report
                                        // may hold different check-ins. The later one of the two
                                        // is taken as the start of this span.
                                        deviceLastCheckInTime = (DeviceSettings.getLastEventlog() != null && DeviceSettings.getLastEventlog().getEventType() == EventType.CHECKIN) ? DateUtil.getEventTimeLocalMillis(DeviceSettings.getLastEventlog().getEventTime().getTime(), DeviceSettings.getLastEventlog().getEventTimeZone()) : 0;
                                        tempLastCheckInTime = (TempEventStore.eventReport != null && TempEventStore.eventReport.getEventLog().getEventType() == EventType.CHECKIN) ? DateUtil.getEventTimeLocalMillis(TempEventStore.eventReport.getEventLog().getEventTime().getTime(), TempEventStore.eventReport.getEventLog().getEventTimeZone()) : 0;

                                        int breakTimeInMillis = 0;
                                        // Sums every break period in the task. For example, a
                                        // start of 43,200,000 and an end of 45,000,000 subtracts
                                        // 1,800,000.
                                        for (com.pelnenor.commonutils.bo.Task.TimePeriod timePeriod : lastEventlog.getTaskView().getBreakTimeList()) {
                                            breakTimeInMillis += timePeriod.getEnd() - timePeriod.getStart();
                                        }
                                        // Example: a check-in at 09:00 and a check-out at 17:00
                                        // with a 30-minute break add 27,000,000 ms. When both
                                        // check-in times are 0, nothing is added.
                                        if (deviceLastCheckInTime > tempLastCheckInTime) {
                                            mDeviceWorkedHours += (eventlogCheckTime - deviceLastCheckInTime) - breakTimeInMillis;
                                        } else if (tempLastCheckInTime > deviceLastCheckInTime) {
                                            mDeviceWorkedHours += (eventlogCheckTime - tempLastCheckInTime) - breakTimeInMillis;
                                        } else if (tempLastCheckInTime == deviceLastCheckInTime && tempLastCheckInTime > 0) {
                                            mDeviceWorkedHours += (eventlogCheckTime - tempLastCheckInTime) - breakTimeInMillis;
                                        }
                                    }
                                    workHours = (mServerWorkedHours * 1000) + mDeviceWorkedHours;
                                } else {
                                    workHours = (mServerWorkedHours * 1000);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }

            long finalWorkHours = workHours;
            // The last event's own worked value, also scaled by 1000, passed separately from the
            // combined total.
            long finalServerWorked = lastEventlog.getWorkHours() * 1000;
            EventlogView finalValidEventLog = validEventLog;
            Long finalCheckInTime = checkInTime;
            long finalElapsedSinceCheckIn = elapsedSinceCheckIn;
            // Posted to the UI thread because the ping calls this method from its worker thread.
            getActivity().runOnUiThread(() -> {
                if (mainFragmentCallbacks != null) {
                    mainFragmentCallbacks.updateWorkHours(finalCheckInTime, finalWorkHours, finalElapsedSinceCheckIn, finalServerWorked, finalValidEventLog != null ? finalValidEventLog.getEventType() : null);
                }
            });
        } catch (Exception e) {
            LoggerUtil.log(LOG_TAG, "updateWorkHourTimer exception :", e);
            getActivity().runOnUiThread(() -> {
                if (mainFragmentCallbacks != null) {
                    mainFragmentCallbacks.hideWorkHours(false);
                }
            });
        }
    }



    @Override
    public void onStart() {
        super.onStart();
        schedulePingTask();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (scheduledPingTaskExecutor != null) {
            // Shutdown lets a pass that is already running finish but schedules no more. onStart
            // creates a new executor.
            scheduledPingTaskExecutor.shutdown();
        }
    }

    @Override
    public void onViewTouched() {
        if (mainFragmentCallbacks != null) {
            mainFragmentCallbacks.toggleMainNavigationBar();
        }
    }

    public void setMainFragmentCallbacks(MainFragmentCallbacks mainFragmentCallbacks) {
        this.mainFragmentCallbacks = mainFragmentCallbacks;
    }

    @Override
    public void onPause() {
        // The player is released here and created again in onResume; create gives null when no
        // sound can be played.
        if (mPlayer != null) {
            mPlayer.release();
        }
        biometricManager = null;
        LocationService.getLocationManager().stopLocationUpdates();
        if (processEvent != null) {
            processEvent.cancel();
            processEvent = null;
        }
        if (handleLocationRestrictionsTask != null) {
            handleLocationRestrictionsTask.cancel();
            handleLocationRestrictionsTask = null;
        }
        if (!getActivity().isDestroyed()) {
            if (locationAccuracyDialog != null) {
                if (locationAccuracyDialog.isVisible()) {
                    locationAccuracyDialog.dismiss();
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        playShutter = AppSettings.isShutterSoundEnabled(getActivity());
        initializeBuiltInScanners();
        handleEventSelectionControls();
        mPlayer = MediaPlayer.create(getActivity(), R.raw.shutter_sound);
        LocationService.getLocationManager().restartLocationUpdates(getActivity());

        if (!DeviceSettings.isRegistered()){
            eventSelectionView.setVisibility(View.GONE);
        }else if(!DeviceSettings.isPersonalRegistration()){
            biometricManager = null;
            isBiometricScannerAvailable = false;
            isBiometricTemplateAvailable = false;
        }

    }

    /**
     * Called when the server's multiface setting changes. Switching off is forced, so no
     * confirmation dialog appears for a change the user did not make. Switching on swaps the icon
     * to its off form; switching off removes both items.
     */
    public void updateMultiFaceMode(boolean switchOn) {
        if (switchOn) {
            enableMultiFace(true, false);
            EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.multiface_enable, getActivity());
            if (captureDeviceFragment == null || !captureDeviceFragment.isVisible()) {
                return;
            }
            captureDeviceFragment.replaceSpeedDialActionItemFromMainView(multiFaceOnCameraButton, multiFaceOffCameraButton, runnableMultiFaceButton);
        } else {
            enableMultiFace(false, true);
            EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.multiface_disable, getActivity());
            if (captureDeviceFragment == null || !captureDeviceFragment.isVisible()) {
                return;
            }
            captureDeviceFragment.removeSpeedDialActionItemFromMainView(multiFaceOffCameraButton);
            captureDeviceFragment.removeSpeedDialActionItemFromMainView(multiFaceOnCameraButton);
        }
        captureDeviceFragment.updateFloatingActionMenu();
    }


    /**
     * Decides whether the camera fragment should exist. Personal registrations with mode NONE
     * remove it, and VERIFICATION or IDENTIFICATION add it when absent. Any other personal mode
     * leaves it unchanged. Shared devices always get one when absent, and the field is set at
     * once, before the transaction commits.
     */
    private void updateAuthenticationMode() {
        PeripheralConfiguration peripheralConfiguration = DeviceSettings.getPeripheralConfiguration();
        if (peripheralConfiguration == null) {
            return;
        }
        if (DeviceSettings.isPersonalRegistration()) {
            if (peripheralConfiguration.getAuthenticationMode() == PeripheralConfiguration.AuthenticationMode.NONE) {
                if (captureDeviceFragment != null) {
                    getChildFragmentManager().beginTransaction().remove(captureDeviceFragment).commit();
                    captureDeviceFragment = null;
                }
                return;
            }
            if ((peripheralConfiguration.getAuthenticationMode() != PeripheralConfiguration.AuthenticationMode.VERIFICATION && peripheralConfiguration.getAuthenticationMode() != PeripheralConfiguration.AuthenticationMode.IDENTIFICATION) || captureDeviceFragment != null) {
                return;
            }
        } else if (captureDeviceFragment != null) {
            return;
        }
        captureDeviceFragment = CaptureDeviceFragment.newInstance(this);
        getChildFragmentManager().beginTransaction().replace(R.id.device_fragment, captureDeviceFragment, "CameraCaptureDialogFragmentID").commit();
    }

    /**
     * In shared multiface mode the button is forced visible with its second flag set, whatever the
     * caller asks. A missing or hidden fragment makes this a no-op.
     */
    private void updateCaptureButton(boolean visible) {
        if (captureDeviceFragment != null) {
            if (captureDeviceFragment.isVisible()) {
                if (!DeviceSettings.isPersonalRegistration() && AppSettings.isMultifaceEnabled(getActivity())) {
                    captureDeviceFragment.showCaptureButton(true, true);
                } else {
                    captureDeviceFragment.showCaptureButton(visible, false);
                }
            }
        }
    }


    /**
     * Only registered shared devices have group members to load. Personal registrations have just
     * one person.
     */
    private void updateGroupUsers() {
        if (DeviceSettings.isRegistered() && !DeviceSettings.isPersonalRegistration()) {
            new UpdateGroupUsersTask().execute();
        }
    }

    /**
     * Asks the server to enroll the biometric stored with a failed identification. OK dismisses
     * the enroll snackbar, and the other known errors get their own toast.
     */
    private class EnrollBiometricTask extends AsyncTaskExecutorService<Void, Void, NCheckResponse<AuthenticationError>> {
        private long unidentifiedEventId;

        public EnrollBiometricTask(long unidentifiedEventId) {
            this.unidentifiedEventId = unidentifiedEventId;
        }

        @Override
        protected NCheckResponse<AuthenticationError> doInBackground(Void v) {
            return DataService.enrollBiometricFromUnidentified(unidentifiedEventId);
        }

        @Override
        protected void onPostExecute(NCheckResponse<AuthenticationError> ret) {
            if (ret != null && ret.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                AuthenticationError error = ret.getReturnValue();
                switch (error) {
                    case OK:
                        EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.enroll_success, getActivity());
                        snackBar.dismiss();
                        break;
                    case EXTRACTION_ERROR:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.extraction_failed, getActivity());
                        break;
                    case DUPLICATE_FOUND:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.duplicate_record, getActivity());
                        break;
                }
            } else {
                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.failed_to_enroll, getActivity());
            }
        }
    }

    /**
     * Replaces any current snackbar with an 8-second offer to enroll from the failed attempt. Its
     * action button is enlarged and recoloured so it stands out from the message.
     */
    private void showEnrollBiometricView(long unidentifiedEventId) {
        if (snackBar != null) {
            snackBar.dismiss();
        }
        snackBar = Snackbar.make(layoutSnackBar, this.getString(R.string.no_faces), 8000).setAction(R.string.enroll, view -> {
            new EnrollBiometricTask(unidentifiedEventId).execute();
        });
        Button button = snackBar.getView().findViewById(R.id.snackbar_action);
        button.setTextSize(20L);
        button.setTextColor(this.getResources().getColor(R.color.colorAvailable));
        snackBar.show();
    }
}
