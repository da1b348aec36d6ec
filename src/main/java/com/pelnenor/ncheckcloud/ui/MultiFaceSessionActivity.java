/*
 * Shows a multi-face capture and lets the user identify the faces in it and record attendance for
 * the persons found. Each time the activity starts, it runs identification on the captured image
 * if that image has no results yet. The results go into the shared static MultifaceSession and are
 * drawn as an overlay on the image and as a person list. The record buttons first check the
 * selection and any restricted locations, in some cases waiting in a background task for a
 * location fix, before IdentifyUtil records the events. IdentifyUtil reports the outcome through
 * recordCompleted, which shows a per-person result dialog.
 */
package com.pelnenor.ncheckcloud.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pelnenor.commonutils.bo.EventReport;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.IdentifiedPersonView;
import com.pelnenor.commonutils.bo.NCheckResponse;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.PeripheralConfiguration;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.dialog.LocationAccuracyDialog;
import com.pelnenor.commonutils.dialog.LocationByPassDialog;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.AsyncTaskExecutorService;
import com.pelnenor.commonutils.util.BitmapUtil;
import com.pelnenor.commonutils.util.DebugUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.EventPublisherEvent;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.LocationUtil;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.commonutils.util.ProgressIndicatorUtil;
import com.pelnenor.commonutils.util.location.LocationManager;
import com.pelnenor.commonutils.util.location.NCheckLocation;
import com.pelnenor.commonutils.util.location.NativeLocationManagerImpl;
import com.pelnenor.commonutils.util.location.PlayServiceLocationManagerImpl;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.GroupPerson;
import com.pelnenor.ncheckcloud.logic.GroupPersonStore;
import com.pelnenor.ncheckcloud.logic.MultifaceSession;
import com.pelnenor.ncheckcloud.ui.adapter.GroupPersonRecyclerViewAdapter;
import com.pelnenor.ncheckcloud.ui.fragment.FaceAssignDialogFragment;
import com.pelnenor.ncheckcloud.ui.fragment.GroupEnrollFragment;
import com.pelnenor.ncheckcloud.ui.fragment.ShowOptionsDialogFragment;
import com.pelnenor.ncheckcloud.ui.util.FaceDetectView;
import com.pelnenor.ncheckcloud.util.IdentifyUtil;
import com.pelnenor.registrationutils.util.TrustDialogUtil;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the callback for identification and recording results from IdentifyUtil, for face
 * assignment from the dialog, and for taps and selections in the person list adapter.
 */
public class MultiFaceSessionActivity extends AbstractNCheckActivity implements
        IdentifyUtil.IdentifyCallback, FaceAssignDialogFragment.Callback,
        GroupPersonRecyclerViewAdapter.OnSelectionListener, GroupPersonRecyclerViewAdapter.Callback {

    private static final String LOG_TAG = MultiFaceSessionActivity.class.getSimpleName();
    /**
     * Fragment tag for the dialog that shows the per-person recording results.
     */
    private static final String RECORDED_PERSONS = "RECORDED_PERSONS";
    /**
     * Fragment tag for the dialog that assigns a person to a tapped face.
     */
    private static final String ASSIGN_PERSON = "ASSIGN_PERSON";
    /**
     * True while no SSL trust dialog is open. It starts true so the first trust event can open
     * one, and the dialog's close callback sets it again.
     */
    private boolean certificateAcceptDialogClosed = true;
    /**
     * Kept so that personAssigned can dismiss the dialog it opened.
     */
    private FaceAssignDialogFragment faceAssignFragment;
    /**
     * Read by onItemSelected to explain why a selected person was not recorded; while it is null,
     * selecting a person shows nothing.
     */
    private Map<GroupPerson, NCheckResponseStatus> groupPersonNCheckResponseStatusMap;
    private FaceDetectView capturedImageView;
    private GroupPersonRecyclerViewAdapter personListAdapter;

    /**
     * Created in onCreate, started in onResume and stopped in onPause; it is read on demand
     * through getCurrentBestNCheckLocation.
     */
    private LocationManager locationManager;
    private TextView textSelection;

    /**
     * Kept so that onPause can dismiss the accuracy dialog if it is still visible.
     */
    private LocationAccuracyDialog locationAccuracyDialog;


    /**
     * Opens a new assign dialog for the tapped group person with this activity as its callback, so
     * the user's choice comes back through personAssigned.
     */
    @Override
    public void faceClicked(GroupPerson groupPerson) {
        faceAssignFragment = new FaceAssignDialogFragment();
        faceAssignFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogStyle);
        faceAssignFragment.setCallback(this);
        faceAssignFragment.setGroupPerson(groupPerson);
        faceAssignFragment.setCancelable(true);
        faceAssignFragment.show(getFragmentManager(), ASSIGN_PERSON);

    }

    /**
     * Always closes the assign dialog if one was opened. A null person means nothing was assigned,
     * so the overlay and list are only redrawn for a non-null person.
     */
    @Override
    public void personAssigned(final IdentifiedPersonView person) {

        if (faceAssignFragment != null) {
            faceAssignFragment.dismiss();
        }

        if (person != null) {

            capturedImageView.setAgeDetectionDetails();
            personListAdapter.notifyDataSetChanged();
        }


    }

    @Override
    public void identifyCompleted(List<IdentifiedPersonView> identifiedPersons) {
        // Closes the progress indicator that onStart showed before identification began.
        ProgressIndicatorUtil.dismiss();
        // Stores the results together with the image they belong to, so isCurrentImageIdentified
        // can stop onStart from identifying the same image again.
        MultifaceSession.setIdentifiedRecords(identifiedPersons, MultifaceSession.getCurrentImage());
        capturedImageView.setAgeDetectionDetails();
        personListAdapter.notifyDataSetChanged();
        // The plural form follows the total number of group users. For example, with 3 of 5 users
        // identified, the quantity is 5 and the arguments are 3 and 5.
        textSelection.setText(getResources()
                .getQuantityString(R.plurals.identified_person, GroupPersonStore.getGroupUsers().size(),
                        MultifaceSession.getIdentifiedCount(), GroupPersonStore.getGroupUsers().size()));
    }

    @Override
    public void identifyProgress(int enhancedInd) {
        // Not Used
    }

    /**
     * Back during identification cancels it and stays on the screen. Otherwise the user must
     * confirm; dismissing the dialog keeps the session.
     */
    @Override
    public void onBackPressed() {
        if (IdentifyUtil.isIdentifying()) { // Cancelling running identification
            IdentifyUtil.cancelIdentification();
            ProgressIndicatorUtil.dismiss();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.exit_multiface_session);
            builder.setMessage(R.string.confirm_cancel_multiface_session)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes,
                            (dialog, id) -> {
                                // Clears the shared session before closing, so leaving through
                                // this dialog discards the capture. The capture-more button, by
                                // contrast, finishes without a reset.
                                MultifaceSession.resetSession();
                                finish();
                            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiface_session);
        RecyclerView personRecyclerView = findViewById(R.id.recycle_persons);
        // The adapter gets this activity both as its selection listener and, through setCallback,
        // as its face-tap callback.
        personListAdapter = new GroupPersonRecyclerViewAdapter(this, null, this);
        personListAdapter.setCallback(this);
        personRecyclerView.setAdapter(personListAdapter);

        textSelection = findViewById(R.id.text_selected_count);
        ImageButton optionButton = findViewById(R.id.button_select_options);

        // Needs at least two header entries: index 0 becomes the title and index 1 the subtitle.
        String[] headers = DeviceSettings.getHeaders();
        getSupportActionBar().setTitle(headers[0]);
        getSupportActionBar().setSubtitle(headers[1]);
        capturedImageView = findViewById(R.id.captured_image);
        // Must run after capturedImageView is assigned, because it sets the image and overlay on
        // that view.
        resetImageView();
        Button btnCaptureMore = findViewById(R.id.btnCaptureMore);
        Button btnCheckin = findViewById(R.id.btnCheckin);
        Button btnCheckout = findViewById(R.id.btnCheckout);
        // Finishes without resetting MultifaceSession, so the current persons and image stay in
        // the session.
        btnCaptureMore.setOnClickListener(v -> finish());
        Button btnRecord = findViewById(R.id.btnRecord);
        // A null event type records without choosing check-in or check-out explicitly.
        btnRecord.setOnClickListener(v -> recordAttendances(null));

        btnCheckin.setOnClickListener(v -> recordAttendances(EventType.CHECKIN));
        btnCheckout.setOnClickListener(v -> recordAttendances(EventType.CHECKOUT));

        String manualCaptureStartsVal = DeviceSettings.getDeviceSetting(SettingsKey.MANUAL_CAPTURE_START);
        // Enum.valueOf throws IllegalArgumentException when the stored setting matches no
        // constant, and NullPointerException when it is null.
        SettingsKey.ManualCaptureStartTypes manualCaptureStartsType = SettingsKey.ManualCaptureStartTypes.valueOf(manualCaptureStartsVal);
        // In selection mode, check-in and check-out each appear only if the peripheral
        // configuration allows that event, and the generic record button is hidden. In every other
        // mode only the record button shows.
        if (manualCaptureStartsType == SettingsKey.ManualCaptureStartTypes.CHECK_IN_CHECKOUT_SELECTION) {
            PeripheralConfiguration peripheralConfiguration = DeviceSettings.getPeripheralConfiguration();
            btnCheckin.setVisibility(peripheralConfiguration.getAllowedEventsList().contains(EventType.CHECKIN) ? View.VISIBLE : View.GONE);
            btnCheckout.setVisibility(peripheralConfiguration.getAllowedEventsList().contains(EventType.CHECKOUT) ? View.VISIBLE : View.GONE);
            btnRecord.setVisibility(View.GONE);
        } else {
            btnCheckin.setVisibility(View.GONE);
            btnCheckout.setVisibility(View.GONE);
            btnRecord.setVisibility(View.VISIBLE);
        }
        // The options dialog changes the adapter's show mode, after which the list and the count
        // text are refreshed.
        optionButton.setOnClickListener(v -> {
            ShowOptionsDialogFragment frag = new ShowOptionsDialogFragment();
            frag.setShowOptionDialogCallback(mode -> {
                personListAdapter.setShowMode(mode);
                personListAdapter.notifyDataSetChanged();
                updateCountUI();
            });
            frag.show(getFragmentManager(), "tag");
        });

        optionButton.setOnClickListener(v -> {
            ShowOptionsDialogFragment frag = new ShowOptionsDialogFragment();
            frag.setShowOptionDialogCallback(mode -> {
                personListAdapter.setShowMode(mode);
                personListAdapter.notifyDataSetChanged();
                updateCountUI();
            });
            frag.show(getFragmentManager(), "tag");
        });

        // Uses the Play Services provider when it is available and the native one otherwise. Both
        // callbacks are empty, so the location is pulled with getCurrentBestNCheckLocation when
        // needed.
        if (LocationUtil.isGooglePlayServicesAvailable(this)) {
            locationManager = new PlayServiceLocationManagerImpl(this, new LocationManager.LocationManagerCallBack() {
                @Override
                public void locationUpdateReceived() {
                }
            });
        } else {
            locationManager = new NativeLocationManagerImpl(this, new LocationManager.LocationManagerCallBack() {
                @Override
                public void locationUpdateReceived() {
                }
            });
        }

    }

    /**
     * Submitting a query filters the list. A text change filters only when the field becomes
     * empty, which clears the filter, so typing alone does not narrow the list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_multiface_record, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                personListAdapter.getFilter().filter(query);
                // Hides the keyboard after a submit so the filtered list is not covered.
                InputMethodManager imm = (InputMethodManager) MultiFaceSessionActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.length() == 0) {
                    personListAdapter.getFilter().filter(newText);
                    InputMethodManager imm = (InputMethodManager) MultiFaceSessionActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    return true;
                }
                // Returning false for non-empty changes leaves them to the SearchView's default
                // handling.
                return false;
            }
        });
        return true;
    }

    /**
     * With POSTING, the event is handled on the thread that posted it. Only one trust dialog is
     * allowed at a time.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(EventPublisherEvent event) {
        if (certificateAcceptDialogClosed) {
            // The callback stores the closed state the dialog reports, which reopens the gate for
            // later events once it is closed.
            TrustDialogUtil.trustSSLCertificate(this, event, closed -> certificateAcceptDialogClosed = closed, getSupportFragmentManager());
        } else {
            // While a dialog is already open, further events get a negative trust answer instead
            // of a second dialog.
            event.setSSLTrustDialogState(EventPublisherEvent.TrustDialogState.NEGATIVE);
            LoggerUtil.log(LOG_TAG, "onEvent " + "SSLTrustDialog is already open.");
        }
    }

    @Override
    public void onItemSelected(GroupPerson groupPerson) {
        // Only persons that are not yet recorded and have a stored response status get a message;
        // everyone else is ignored.
        if ((groupPersonNCheckResponseStatusMap != null) && !groupPerson.isEventRecorded()) {
            NCheckResponseStatus responseStatus = groupPersonNCheckResponseStatusMap.get(groupPerson);
            if (responseStatus != null) {
                switch (responseStatus) {
                    case ATTENDANCE_NOT_ALLOWED:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.user_blocked_using_this_device, this);

                        break;

                    case TASK_RESTRICTED:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.attendance_time_restricted, this);

                        break;

                    case LOCATION_RESTRICTED:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.location_restricted, this);

                        break;
                    case NO_MATCH_FOUND:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.face_not_recognized, this);

                        break;
                    case FAILED_TO_EXTRACT:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.extraction_failed, this);

                        break;
                    // Both a missing task and an invalid client time point the user to the time
                    // settings.
                    case TASK_NOT_AVAILABLE:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.check_time_settings, this);

                        break;
                    case INVALID_CLIENT_TIME:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.check_time_settings, this);

                        break;
                    case IS_ON_RESTRICTED_LEAVE:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.is_on_restricted_leave, this);

                        break;
                    case UNKNOWN_ERROR:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.fail_to_identify, this);

                        break;
                    case NO_VALID_VISIT_FOUND:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.no_visit_found, this);

                        break;

                    case CUSTOMER_BLOCKED:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.customer_blocked, this);

                        break;

                    // These two statuses end the whole session and close the screen, unlike the
                    // other statuses, which only show a toast.
                    case NO_TEMPLATES_AVAILABLE:
                    case DEVICE_NOT_REGISTERED:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.device_not_registered, this);
                        MultifaceSession.resetSession();
                        finish();
                        break;

                    case SOCKET_TIMEOUT:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.cannot_connect, this);
                        break;

                    // Any status not listed above gets a generic failure message.
                    default:
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.failed, this);
                        break;
                }
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location updates while the screen is not in front; onResume restarts them.
        locationManager.stopLocationUpdates();
        // The dismiss is skipped once the activity is destroyed, and is only done while the dialog
        // is still visible.
        if (!isDestroyed() && locationAccuracyDialog != null && locationAccuracyDialog.isVisible()) {
            locationAccuracyDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationManager.restartLocationUpdates(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here is paired with the unregister call in onStop.
        EventBus.getDefault().register(this);
        // Points IdentifyUtil at this instance, so results reach whichever instance is currently
        // started, including after a recreation.
        IdentifyUtil.setCallback(this);
        // Brings back the progress indicator for work that is still running. Identification is
        // checked before recording, and a new identification starts only when neither is running
        // and the current image has no results yet.
        if (MultifaceSession.isSessionStarted()) {
            if (IdentifyUtil.isIdentifying()) {

                ProgressIndicatorUtil.showProgressIndicator(this,
                        getString(R.string.progress), getString(R.string.identifying), Boolean.FALSE);
            } else if (IdentifyUtil.isRecording()) {
                ProgressIndicatorUtil.showProgressIndicator(this,
                        getString(R.string.progress), getString(R.string.recording_attendance), Boolean.FALSE);
            } else {

                if (!MultifaceSession.isCurrentImageIdentified()) {
                    ProgressIndicatorUtil.showProgressIndicator(this,
                            getString(R.string.progress), getString(R.string.identifying), Boolean.FALSE);
                    // The image is compressed with the app's quality setting before it is sent;
                    // the results arrive in identifyCompleted.
                    IdentifyUtil.identifyImage(BitmapUtil.toCompressedByteArray(MultifaceSession.getCurrentImage(), AppSettings.getCompressQuality(this)));
                }
            }

        }
        // Runs even without a started session, so the list and count always match the shared
        // store.
        personListAdapter.notifyDataSetChanged();
        updateCountUI();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Closes any progress indicator; onStart shows it again if the work is still running.
        ProgressIndicatorUtil.dismiss();
    }

    @Override
    public void recordCompleted(Map<GroupPerson, NCheckResponse<EventReport>> responseStatusMap, int successCount) {
        // Closes the progress indicator shown by recordEvents, then lists each person's response
        // in a cancelable dialog.
        ProgressIndicatorUtil.dismiss();
        GroupEnrollFragment frag = new GroupEnrollFragment();
        frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogStyle);
        frag.setResponseStatusMap(responseStatusMap);
        frag.setCancelable(true);
        frag.show(getFragmentManager(), RECORDED_PERSONS);
    }

    @Override
    public void recordProgress(int recordedCount) {

    }

    /**
     * Records attendance for the persons marked for recording, checking restricted locations first.
     */
    private void recordAttendances(EventType eventType) {
        // Stops at the first person marked for recording. If no one is marked, including an empty
        // session, only an info toast is shown.
        boolean selected = false;
        for (GroupPerson person : MultifaceSession.getGroupPersons()) {
            if (person.isMarkedForRecording()) {
                selected = true;
                break;
            }
        }

        if (!selected) {
            EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.no_user_selected, this);
            return;
        }

        NCheckLocation ncLocation;
        // When restricted locations are set, a current location inside an allowed area records at
        // once; otherwise the location has to be checked further.
        if (LocationUtil.isRestricted(DeviceSettings.getRestrictedLocations())) {
            ncLocation = locationManager.getCurrentBestNCheckLocation(this);

            if (LocationUtil.checkInsideRestrictedArea(ncLocation, DeviceSettings.getRestrictedLocations())) {
                recordEvents(eventType, ncLocation);
            } else {
                if (locationManager instanceof PlayServiceLocationManagerImpl) {
                    // On Android 12 and later without fine location permission, only the accuracy
                    // dialog is shown and nothing is recorded on this tap.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        locationAccuracyDialog = LocationAccuracyDialog.newInstance(MultiFaceSessionActivity.this, () -> {
                        });
                        locationAccuracyDialog.show(getSupportFragmentManager(), LocationAccuracyDialog.TAG);
                    } else {
                        PlayServiceLocationManagerImpl playServiceLocationManager =
                                (PlayServiceLocationManagerImpl) locationManager;
                        playServiceLocationManager.checkLocationSettings(new OnCompleteListener<LocationSettingsResponse>() {
                            @Override
                            public void onComplete(Task<LocationSettingsResponse> task) {
                                try {
                                    // getResult throws ApiException when the location settings are
                                    // not satisfied.
                                    task.getResult(ApiException.class);
                                } catch (ApiException ae) {
                                    // Settings problems only produce a warning; codes other than
                                    // these two are silent. In every case the background task
                                    // below still runs.
                                    switch (ae.getStatusCode()) {
                                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                            EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.enable_high_accuracy_mode, MultiFaceSessionActivity.this);
                                            break;
                                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                            EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.cannot_change_location_settings, MultiFaceSessionActivity.this);
                                            break;
                                    }
                                }
                                new HandleMultiFaceSessionRestrictedLocations(eventType).execute();
                            }
                        });
                    }
                } else {
                    // The native location manager has no settings check: wait for a fix at once.
                    new HandleMultiFaceSessionRestrictedLocations(eventType).execute();
                }
                // Recording, if any, continues from the background task's onPostExecute.
                return;
            }
        } else {
            // Without restrictions, records with whatever best location is known, which may be
            // null.
            ncLocation = locationManager.getCurrentBestNCheckLocation(this);
            recordEvents(eventType, ncLocation);
        }

    }

    /**
     * Shows the recording progress only when recordEvent returns true; recordCompleted later
     * dismisses it.
     */
    private void recordEvents(EventType eventType, NCheckLocation ncLocation) {
        if (IdentifyUtil.recordEvent(eventType, ncLocation,
                AppSettings.getCompressQuality(this))) {
            ProgressIndicatorUtil.showProgressIndicator(this,
                    getString(R.string.progress), getString(R.string.recording_attendance), Boolean.FALSE);
        }
    }

    /**
     * Shows the captured image and draws the overlay only when identification is not running and
     * the session holds at least one result; with no image the view is hidden.
     */
    private void resetImageView() {


        if (MultifaceSession.getCurrentImage() != null) {
            capturedImageView.setBitmap(MultifaceSession.getCurrentImage());

            if (!IdentifyUtil.isIdentifying() && MultifaceSession.getCurrentIdentificationMap() != null && MultifaceSession.getCurrentIdentificationMap().size() > 0) {
                capturedImageView.setAgeDetectionDetails();
            }


        } else {

            capturedImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the same count text as identifyCompleted, using the group user count both as the
     * plural quantity and as the total.
     */
    private void updateCountUI() {

        textSelection.setText(getResources()
                .getQuantityString(R.plurals.identified_person, GroupPersonStore.getGroupUsers().size(),
                        MultifaceSession.getIdentifiedCount(), GroupPersonStore.getGroupUsers().size()));


    }

    /**
     * Checks location services and permission on a worker thread and waits for a fix, while a
     * progress dialog shows the current step. onPostExecute then records, offers a bypass, or
     * explains which check failed.
     */
    private class HandleMultiFaceSessionRestrictedLocations extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        private static final int CHECK_LOCATION_SERVICE_ENABLED = 2;
        private static final int PERMISSION_CHECK = 3;
        private static final int WAITING_FOR_LOCATION = 4;
        /**
         * Ten seconds, in milliseconds.
         */
        private static final int TIMEOUT = 1000 * 10;
        LocationByPassDialog locationByPassDialog;
        /**
         * Initialised when the task is built, so if the wait finds no fix, this still holds the
         * location known before the wait, possibly null.
         */
        NCheckLocation location = locationManager.getCurrentBestNCheckLocation(MultiFaceSessionActivity.this);
        private TextView textMessage;
        private AlertDialog alertDialog;
        /**
         * These two flags let onPostExecute tell which check failed when doInBackground returns
         * false.
         */
        private boolean checkLocationServiceSuccess = false;
        private boolean permissionCheckSuccess = false;
        private EventType eventType;

        public HandleMultiFaceSessionRestrictedLocations(EventType eventType) {
            this.eventType = eventType;
        }

        @Override
        protected Boolean doInBackground(Void param) {

            publishProgress(CHECK_LOCATION_SERVICE_ENABLED);
            DebugUtil.delay(false);
            // 1) Checking whether location service is enabled
            if (!LocationUtil.isLocationServiceEnabled(MultiFaceSessionActivity.this)) {
                // Returning false before any flag is set makes onPostExecute report the disabled
                // location service.
                return false;
            }

            checkLocationServiceSuccess = true;

            publishProgress(PERMISSION_CHECK);
            DebugUtil.delay(false);
            // 2) Checking location permissions
            if (ContextCompat.checkSelfPermission(MultiFaceSessionActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            permissionCheckSuccess = true;

            publishProgress(WAITING_FOR_LOCATION);

            // Location updates are restarted on the UI thread, and the worker then polls for the
            // result.
            runOnUiThread(() -> locationManager.restartLocationUpdates(MultiFaceSessionActivity.this));

            // Polls every 100 ms until a location appears, the task is cancelled, or 10,000 ms
            // pass, which is at most about 100 rounds. An interrupt is printed and the loop keeps
            // going.
            long startTime = System.currentTimeMillis();
            while (locationManager.getCurrentBestNCheckLocation(MultiFaceSessionActivity.this) == null && !isCancelled() && ((System.currentTimeMillis() - startTime) < TIMEOUT)) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Overwrites the location field only when a fix was found; otherwise the value from
            // construction is kept.
            if (locationManager.getCurrentBestNCheckLocation(MultiFaceSessionActivity.this) != null) {
                location = locationManager.getCurrentBestNCheckLocation(MultiFaceSessionActivity.this);
                LoggerUtil.log(LOG_TAG, location.getLatitude() + " " + location.getLongitude());
            }

            // Returns true even when the wait timed out without a fix; proceedForEvent handles a
            // null location.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Close loading dialog
            alertDialog.dismiss();

            if (result) {
                proceedForEvent(location);
            } else {
                // 1) If whether location service is not enabled
                if (!checkLocationServiceSuccess) {
                    EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.location_service_not_enabled, MultiFaceSessionActivity.this);
                    // 2) If permission check is not success
                } else if (!permissionCheckSuccess) {
                    EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.location_permission_denied, MultiFaceSessionActivity.this);
                }
            }

        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int resourceId;
            // Each step code picks a message for the dialog; unknown codes leave the text
            // unchanged.
            switch (values[0]) {
                case CHECK_LOCATION_SERVICE_ENABLED:
                    resourceId = R.string.check_location_settings;
                    break;

                case PERMISSION_CHECK:
                    resourceId = R.string.check_location_permissions;
                    break;

                case WAITING_FOR_LOCATION:
                    resourceId = R.string.waiting_for_location;
                    break;

                default:
                    return;
            }

            textMessage.setText(resourceId);
        }

        /**
         * Checking sufficient information available to proceed with attendance
         *
         * @param location the best known location, or null if none is available
         */
        private void proceedForEvent(NCheckLocation location) {

            if (location != null) {
                LoggerUtil.log(LOG_TAG, "Location available:" + location.toString());
                if (LocationUtil.checkInsideRestrictedArea(location, DeviceSettings.getRestrictedLocations())) {
                    recordEvents(eventType, location);
                } else {
                    if (LocationUtil.isBypassAllowed(DeviceSettings.getRestrictedLocations())) {
                        if (MultifaceSession.getGroupPersons().size() > 0)
                            showBypassDialog(getString(R.string.location_not_inside),
                                    getString(R.string.enter_bypass_comment), eventType);
                        else
                            EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.no_users_identified, MultiFaceSessionActivity.this);
                    } else {
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.location_not_inside, MultiFaceSessionActivity.this);
                    }
                }
            } else {
                LoggerUtil.log(LOG_TAG, "Location not available");
                if (LocationUtil.isBypassAllowed(DeviceSettings.getRestrictedLocations())) {
                    if (MultifaceSession.getGroupPersons().size() > 0)
                        showBypassDialog(getString(R.string.location_not_inside),
                                getString(R.string.enter_bypass_comment), eventType);
                    else
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.no_users_identified, MultiFaceSessionActivity.this);
                } else {
                    // With no location and no bypass, the user is told to check the location
                    // settings instead of being told they are outside the area.
                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.location_not_available_check_settings, MultiFaceSessionActivity.this);
                }
            }


        }

        /**
         * Confirming stores the bypass comment in the session, then records with the task's
         * location field, which may be null. Cancelling does nothing.
         */
        private void showBypassDialog(String title, String message, EventType eventType) {
            locationByPassDialog = LocationByPassDialog.newInstance(MultiFaceSessionActivity.this, title,
                    message, comment -> {
                        MultifaceSession.setBypassComment(comment);
                        recordEvents(eventType, location);
                    }, () -> {
                    });
            locationByPassDialog.show(getSupportFragmentManager(), LocationByPassDialog.TAG);
        }

        /**
         * Closes the progress dialog and bypass dialog if they are still showing, but only while
         * the activity is alive.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (!isDestroyed() && alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            if (!isDestroyed() && locationByPassDialog != null && locationByPassDialog.isVisible()) {
                locationByPassDialog.dismiss();
            }

        }


        /**
         * Builds and shows the step dialog before the background work begins; textMessage must be
         * set here because onProgressUpdate writes to it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AlertDialog.Builder builder = new AlertDialog.Builder(MultiFaceSessionActivity.this);
            LayoutInflater inflater = LayoutInflater.from(MultiFaceSessionActivity.this);
            View view = inflater.inflate(R.layout.dialog_location_update, null);

            textMessage = view.findViewById(R.id.txtUserMessage);

            builder.setView(view);

            alertDialog = builder.create();
            // requestFeature has to be called before the dialog's content is shown, which is why
            // it comes before show.
            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The dialog cannot be cancelled by the user, so only onPostExecute or onCancelled
            // close it.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }
}
