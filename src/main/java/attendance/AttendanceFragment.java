/*
 * Turns each face captured by a child capture fragment into an attendance request to the user
 * service, checking the device location against restricted areas first. Each onResume restarts
 * location updates, creates the shutter sound and calls initialize, which builds the API client
 * and starts background loads of the restricted areas and the user's photo. A capture flows
 * through onFaceCaptureCompleted and recordEvent. From there it either goes straight to
 * ProcessEventTask, goes through LocationCheckTask (which may end in a bypass dialog), or stops at
 * the accuracy dialog. ProcessEventTask sends the image and location, then shows the result dialog
 * or an error toast and restarts capture. The task fields, restrictedLocations and photoBytes are
 * shared by these paths, and onPause cancels any task still running.
 */
package attendance;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pelnenor.captureutils.api.MainViewCallbacks;
import com.pelnenor.commonutils.bo.EventReport;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.Eventlog;
import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.commonutils.bo.RestrictedLocation;
import com.pelnenor.commonutils.bo.WorkHourSummary;
import com.pelnenor.commonutils.dialog.LocationAccuracyDialog;
import com.pelnenor.commonutils.dialog.LocationByPassDialog;
import com.pelnenor.commonutils.service.LocationService;
import com.pelnenor.commonutils.store.TempEventStore;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.AsyncTaskExecutorService;
import com.pelnenor.commonutils.util.BitmapUtil;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.commonutils.util.DebugUtil;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.LocationUtil;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.commonutils.util.ProgressIndicatorUtil;
import com.pelnenor.commonutils.util.location.LocationRestrictionInfo;
import com.pelnenor.commonutils.util.location.NCheckLocation;
import com.pelnenor.commonutils.util.location.PlayServiceLocationManagerImpl;
import com.pelnenor.ncheck_personal.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.ui.MainFragmentCallbacks;
import com.pelnenor.ncheckcloud.ui.fragment.CaptureDeviceFragment;
import com.pelnenor.ncheckcloud.ui.fragment.SelfEnrollFragment;
import com.pelnenor.registrationutils.version4.bo.GeoLocation;
import com.pelnenor.registrationutils.version4.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.registrationutils.version4.network.util.ErrorCode;
import com.pelnenor.registrationutils.version4.network.util.NCheckAPIException;
import com.pelnenor.registrationutils.version4.util.V4SettingsUtil;

import ncheck.user.UserServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements MainViewCallbacks so the capture child can report a captured face and screen touches
 * back to this fragment.
 */
public class AttendanceFragment extends Fragment implements MainViewCallbacks {

    private static final String TAG = AttendanceFragment.class.getSimpleName();
    /**
     * Created in onResume and released in onPause, so a sound is played only while the fragment is
     * resumed.
     */
    protected MediaPlayer shutterPlayer;
    private boolean shutterSoundEnabled;
    /**
     * Holds the event request now running, so onPause can cancel it. Each new request overwrites
     * the field.
     */
    private ProcessEventTask processEventTask = null;
    /**
     * Holds the location wait now running, so onPause can cancel it and drop its progress dialog.
     */
    private LocationCheckTask locationCheckTask = null;
    /**
     * Set only through setMainFragmentCallbacks and may stay null, so every use is guarded by a
     * null check.
     */
    private MainFragmentCallbacks callbacks;
    /**
     * Result dialog, created on the first successful event and reused for later ones.
     */
    private SelfEnrollFragment selfEnrollFragment;
    /**
     * The user's photo from PhotoLoadTask, used as the thumbnail of the result dialog's person. A
     * failed load leaves the earlier value in place.
     */
    private byte[] photoBytes;
    private LocationAccuracyDialog locationAccuracyDialog;

    private UserServiceClient apiClient;

    private CaptureDeviceFragment captureDeviceFragment;

    /**
     * True while a RestrictedLocationsLoadTask is in flight. It is cleared at the end of
     * onLocationsLoaded, so a load is started again only after the previous one has finished.
     */
    private boolean locationsLoading = false;
    /**
     * Null until the first load completes. After that it holds RestrictedLocation objects, and it
     * is an empty list when the load failed.
     */
    private List restrictedLocations = null;

    /**
     * Returns true and shows a toast only for CONNECTION_FAILED. Callers chain it with || so that
     * at most one general error toast appears, and a true result skips the specific error switch.
     */
    private boolean showConnectionFailedError(ErrorCode errorCode) {
        boolean isConnectionFail = false;
        if (errorCode == ErrorCode.CONNECTION_FAILED) {
            isConnectionFail = true;
            EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_server_connectivity_failed, getActivity());
        }
        return isConnectionFail;
    }

    /**
     * Same pattern as showConnectionFailedError, but for INVALID_SERVER_RESPONSE.
     */
    private boolean showInvalidResponseError(ErrorCode errorCode) {
        boolean isInvalidResponse = false;
        if (errorCode == ErrorCode.INVALID_SERVER_RESPONSE) {
            isInvalidResponse = true;
            EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_invalid_server_response, getActivity());

        }
        return isInvalidResponse;
    }

    /**
     * Runs on every onResume. The client must be assigned before either task starts, because both
     * tasks call it on their background threads.
     */
    private void initialize() {

        // Concatenating with the empty literal always gives a non-null String to pass to the
        // client.
        String android_id = "" + Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        apiClient = new UserServiceClient(getActivity(), android_id);

        loadRestrictedLocations();
        fetchPhoto();
    }

    /**
     * Runs on the UI thread, posted there by onFaceCaptureCompleted, so recordEvent can start
     * tasks and show dialogs directly.
     */
    private void processCapture(final Bitmap bitmap) {
        recordEvent(bitmap);
    }

    /**
     * Callbacks are handed over through the setter rather than through fragment arguments.
     */
    public static AttendanceFragment newInstance(MainFragmentCallbacks callbacks) {
        AttendanceFragment fragment = new AttendanceFragment();
        fragment.setMainFragmentCallbacks(callbacks);
        return fragment;
    }

    public void setMainFragmentCallbacks(MainFragmentCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * A call made while a load is in progress is skipped, not queued. For example, a second
     * onResume before the first load returns starts no new request.
     */
    private void loadRestrictedLocations() {
        if (!locationsLoading) {
            locationsLoading = true;
            new RestrictedLocationsLoadTask().execute();
        }
    }

    /**
     * Chooses one of three paths for a capture. With no restriction, or when the current fix is
     * already inside an allowed area, it sends the event at once with that fix. When the fix is
     * outside, it shows the accuracy dialog if precise location is off on Android 12+. Otherwise
     * it waits for a fresh fix through LocationCheckTask, first asking the Play Services manager
     * about location settings when that implementation is in use.
     */
    private void recordEvent(Bitmap bitmap) {

        NCheckLocation bestLocation;

        if (LocationUtil.isRestricted(restrictedLocations)) {
            // The fix read here is tested against the areas. It is also the location sent when the
            // test passes.
            bestLocation = LocationService.getLocationManager().getCurrentBestLocation
                    (getActivity());
            if (!LocationUtil.checkInsideRestrictedArea(bestLocation, restrictedLocations)) {
                // On Android 12 and later the user can grant only approximate location. A missing
                // ACCESS_FINE_LOCATION then means precise location is off, and in that case only
                // the accuracy dialog is shown. No event task starts from this branch; capture
                // restarts when the dialog closes.
                if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    locationAccuracyDialog = LocationAccuracyDialog.newInstance(getActivity(), () -> {
                        captureDeviceFragment.startCapture();
                    });
                    locationAccuracyDialog.show(getChildFragmentManager(), LocationAccuracyDialog.TAG);
                } else if (LocationService.getLocationManager() instanceof PlayServiceLocationManagerImpl) {
                    ((PlayServiceLocationManagerImpl) LocationService.getLocationManager()).checkLocationSettings(new OnCompleteListener<LocationSettingsResponse>() {
                        @Override
                        public void onComplete(Task<LocationSettingsResponse> task) {
                            try {
                                // getResult throws ApiException when the settings check failed,
                                // which sends control to the status switch below.
                                task.getResult(ApiException.class);
                            } catch (ApiException exception) {
                                // Status codes other than the two handled below show no toast.
                                switch (exception.getStatusCode()) {
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                        EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.enable_high_accuracy_mode, getActivity());
                                        break;
                                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                        // Location settings are not satisfied and cannot be changed from here.
                                        EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.cannot_change_location_settings, getActivity());
                                        break;
                                }
                            }
                            locationCheckTask = new LocationCheckTask(bitmap);
                            locationCheckTask.execute();
                        }
                    });
                } else {
                    // The native location manager has no settings check: wait for a fix at once.
                    locationCheckTask = new LocationCheckTask(bitmap);
                    locationCheckTask.execute();
                }
            } else {
                // The fix is already inside an allowed area, so no waiting or bypass is needed.
                processEventTask = new ProcessEventTask(bestLocation, null);
                processEventTask.execute(bitmap);
            }
        } else {
            // Without a restriction the current fix is sent as it is. It may be null, in which
            // case ProcessEventTask sends its placeholder coordinates.
            bestLocation = LocationService.getLocationManager().getCurrentBestLocation
                    (getActivity());
            processEventTask = new ProcessEventTask(bestLocation, null);
            processEventTask.execute(bitmap);
        }
    }

    /**
     * Both authentication codes map to the same registration error toast. A true result stops the
     * caller from reaching its own switch.
     */
    private boolean showDeviceRegistrationError(ErrorCode errorCode) {
        if ((errorCode == ErrorCode.INVALID_DEVICE_AUTHENTICATION_DATA || errorCode == ErrorCode.AUTHENTICATION_FAILED)) {
            EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_device_registration_error, getActivity());
            return true;
        }
        return false;
    }

    /**
     * Runs on every onResume, so the thumbnail is refreshed each time the fragment comes back.
     */
    private void fetchPhoto() {
        new PhotoLoadTask().execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the device_fragment container that onViewCreated fills with the
        // capture child.
        return inflater.inflate(R.layout.fragment_v4, container, false /* attachToRoot */);
    }

    @Override
    public void onFaceCaptureCompleted(Bitmap faceBitmap) {
        if (shutterSoundEnabled && shutterPlayer != null) {
            // shutterPlayer exists only between onResume and onPause, because it is created and
            // released there; create gives null where the sound cannot be played.
            shutterPlayer.start();
        }
        // Posting to the UI thread lets recordEvent touch views, dialogs and the task fields from
        // the thread that owns them.
        getActivity().runOnUiThread(() -> processCapture(faceBitmap));
    }

    @Override
    public void onPause() {
        if (shutterPlayer != null) {
            shutterPlayer.release();
        }
        // Cancelled and cleared so that a result from the old request is not shown after the
        // pause. onEventProcessed skips its work once isCancelling is true.
        if (processEventTask != null) {
            processEventTask.cancel();
            processEventTask = null;
        }
        // A location check still waiting for a fix is dropped as well; its cancel restarts capture.
        if (locationCheckTask != null) {
            locationCheckTask.cancel();
            locationCheckTask = null;
        }

        // The location manager may be absent, so both onPause and onResume check for null before
        // using it.
        if (LocationService.getLocationManager() != null) {
            LocationService.getLocationManager().stopLocationUpdates();
        }

        // The dialog is dismissed only while the activity still exists and the dialog is showing.
        // This avoids touching a destroyed activity's fragment manager.
        if (!getActivity().isDestroyed() && locationAccuracyDialog != null && locationAccuracyDialog.isVisible()) {
            locationAccuracyDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LocationService.getLocationManager() != null) {
            LocationService.getLocationManager().restartLocationUpdates(getActivity());
        }
        shutterSoundEnabled = AppSettings.isShutterSoundEnabled(getActivity());

        // MediaPlayer.create returns null when the sound cannot be prepared.
        // onFaceCaptureCompleted checks for that.
        shutterPlayer = MediaPlayer.create(getActivity(), R.raw.shutter_sound);
        initialize();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        captureDeviceFragment = CaptureDeviceFragment.newInstance(this);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.device_fragment, captureDeviceFragment, "CameraCaptureDialogFragmentID")
                .commit();

    }

    @Override
    public void onViewTouched() {
        if (callbacks != null) {
            callbacks.toggleMainNavigationBar();
        }
    }

    /**
     * Loads the user's photo in the background. The result is applied on the UI thread through
     * onPostExecute.
     */
    private class PhotoLoadTask extends AsyncTaskExecutorService<Void, Void, byte[]> {

        @Override
        protected byte[] doInBackground(Void params) {

            byte[] photo = null;

            try {

                // Its result is not used. If it throws, getPhoto is skipped and the exception is
                // logged, so the task returns null.
                apiClient.isUserBlocked();
                photo = apiClient.getPhoto();
            } catch (NCheckAPIException e) {
                LoggerUtil.log(TAG, e.toString());
            }

            return photo;
        }

        /**
         * Only a non-null photo replaces the stored one.
         */
        protected void onPhotoLoaded(byte[] photoBytes) {
            if (photoBytes != null) {
                AttendanceFragment.this.photoBytes = photoBytes;
            }
        }

        @Override
        protected void onPostExecute(byte[] result) {
            onPhotoLoaded(result);
        }
    }

    /**
     * Fetches the restricted areas in the background. errorCode and errorMessage are written there
     * and read later on the UI thread in onLocationsLoaded.
     */
    private class RestrictedLocationsLoadTask extends AsyncTaskExecutorService<Void, Void, List<GeoLocation>> {

        /**
         * Stays OK unless the fetch throws. Only a value other than OK takes onLocationsLoaded
         * into its error branch.
         */
        ErrorCode errorCode = ErrorCode.OK;
        String errorMessage = null;

        protected List<GeoLocation> fetchRestrictedLocations(Void args) {

            List<GeoLocation> geoLocationList = null;

            try {
                geoLocationList = apiClient.getRestrictedLocations();
            } catch (NCheckAPIException e) {
                errorCode = e.getErrorCode();
                errorMessage = e.getMessage();
            }
            return geoLocationList;
        }

        @Override
        protected List<GeoLocation> doInBackground(Void params) {
            return fetchRestrictedLocations(params);
        }

        protected void onLocationsLoaded(List<GeoLocation> geoLocationList) {

            List<RestrictedLocation> restrictedLocationList = new ArrayList<>();

            if (errorCode == ErrorCode.OK) {

                if (geoLocationList != null) {
                    for (GeoLocation geoLocation : geoLocationList) {
                        RestrictedLocation restrictedLocation = new RestrictedLocation();
                        restrictedLocation.setLatitude(geoLocation.getLat());
                        restrictedLocation.setLongitude(geoLocation.getLon());
                        restrictedLocation.setAllowBypass(geoLocation.isAllowBypass());
                        restrictedLocation.setRadius(geoLocation.getRestrictedRadius());
                        restrictedLocationList.add(restrictedLocation);
                    }
                }

            } else {

                // Only the first matching general handler shows a toast. When none matches, the
                // code is logged and mapped to a specific message below.
                if (!(showConnectionFailedError(errorCode) || showDeviceRegistrationError(errorCode) || showInvalidResponseError(errorCode))) {
                    LoggerUtil.log(TAG, "Obtain restricted locations Error code: " + errorCode);

                    switch (errorCode) {
                        case USER_NOT_FOUND:
                        case DEVICE_NOT_REGISTERED:
                            EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_device_registration_error, AttendanceFragment.this.getActivity());
                            break;
                        case SERVER_ERROR:
                            EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_server_unknown_error, getActivity());
                            break;
                        case UNKNOWN:
                            EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_unknown_error, getActivity());
                            break;
                        default:
                            EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string
                                    .toast_msg_location_restriction_load_failed, getActivity());
                            break;
                    }
                }
            }
            // Assigned in both outcomes, so after any completed load restrictedLocations is a list
            // and never null.
            restrictedLocations = restrictedLocationList;

            if (callbacks != null) {
                // The location service is started with the new list, and then updates are
                // restarted before the loading flag is cleared.
                callbacks.startLocationService(restrictedLocations);
            }

            LocationService.getLocationManager().restartLocationUpdates(getActivity());
            locationsLoading = false;
        }

        @Override
        protected void onPostExecute(List<GeoLocation> result) {
            onLocationsLoaded(result);
        }
    }

    /**
     * Sends one capture with its location and optional comment to verifyUser. The result is shown
     * on the UI thread. The comment is non-null only when the event comes from the bypass dialog.
     */
    private class ProcessEventTask extends AsyncTaskExecutorService<Bitmap, Void, TaskEnrollEventData> {

        private byte[] imageBytes;

        private long startTime;

        /**
         * Written by doInBackground when the call throws, and read in onEventProcessed to choose
         * the error message.
         */
        private ErrorCode errorCode = ErrorCode.OK;
        private String errorMessage = null;

        /**
         * May be null when no fix was available. doInBackground then sends placeholder
         * coordinates.
         */
        private NCheckLocation location;
        private String comment;

        ProcessEventTask(NCheckLocation location, String comment) {
            this.location = location;
            this.comment = comment;
        }

        /**
         * Serves as the result dialog's cancel listener.
         */
        private void dismissResultDialog() {
            selfEnrollFragment.dismiss();
        }

        @Override
        protected TaskEnrollEventData doInBackground(Bitmap bitmap) {

            TaskEnrollEventData taskEnrollEventData = null;

            long start = System.currentTimeMillis();
            if (bitmap != null) {
                imageBytes = BitmapUtil.toCompressedByteArray(bitmap, AppSettings.getCompressQuality(getActivity()));
                LoggerUtil.log(TAG, "Prepare Image:" + (System.currentTimeMillis() - start));
                start = System.currentTimeMillis();
            }

            // Placeholders for a missing location: negative infinity for longitude and latitude,
            // an empty address and zero altitude.
            double longitude = Double.NEGATIVE_INFINITY;
            double latitude = Double.NEGATIVE_INFINITY;
            String address = "";
            double altitude = 0.0;

            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                altitude = location.getAltitude();
                address = location.getAddress();
            }

            try {
                // A task cancelled during compression skips the network call and returns null.
                if (!isCancelling()) {
                    taskEnrollEventData = apiClient.verifyUser(imageBytes, imageBytes, longitude, latitude, address, comment, altitude);
                }
            } catch (NCheckAPIException e) {
                errorMessage = e.getMessage();
                errorCode = e.getErrorCode();
                e.printStackTrace();
            }
            return taskEnrollEventData;
        }

        /**
         * Does nothing at all when the task is being cancelled or the activity is destroyed. In
         * that case capture is not restarted from here, because the cancel path handles it.
         */
        protected void onEventProcessed(TaskEnrollEventData eventResponse) {

            if (!isCancelling() && !getActivity().isDestroyed()) {

                ProgressIndicatorUtil.dismiss();

                if ((eventResponse != null && eventResponse.getStatus() == TaskEnrollmentStatusCode.EnrolledForEvent)) {
                    Eventlog eventlog = new Eventlog();
                    // Only the first event in the response is read. An event id of 1 means
                    // check-in, and any other id is treated as check-out.
                    if (eventResponse.getEvents().get(0).getEventId() == 1) {
                        eventlog.setEventType(EventType.CHECKIN);
                    } else {
                        eventlog.setEventType(EventType.CHECKOUT);
                    }
                    Person person = new Person();
                    eventlog.setPerson(person);
                    person.setFirstName(eventResponse.getUserName());
                    person.setLastName("");
                    person.setThumbnail(photoBytes);
                    // The zone offset in seconds, at the current time. For example, UTC+5:30 gives
                    // 19800000 ms, which is 19800 s, so -19800 is passed to DateUtil.addTime. The
                    // server timestamp itself is kept as the local time.
                    long timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000;
                    eventlog.setEventTime(DateUtil.addTime(eventResponse.getTimeStamp(), (int) timeZoneOffset*-1));
                    eventlog.setEventTimeLocal(eventResponse.getTimeStamp());
                    eventlog.setEventTimeZone(timeZoneOffset);
                    long[] workHoursReport = eventResponse.getWorkHoursSec();
                    WorkHourSummary workHourSummary = null;
                    // The first three entries of the work-hours array build the summary. With no
                    // array, the report carries a null summary.
                    if (workHoursReport != null) {
                        workHourSummary = new WorkHourSummary(workHoursReport[0], workHoursReport[1],
                                workHoursReport[2]);
                    }
                    // The report is stored in the static TempEventStore.eventReport before the
                    // dialog is shown.
                    TempEventStore.eventReport = new EventReport(eventlog, workHourSummary);
                    FragmentManager fragmentManager = getChildFragmentManager();
                    if (selfEnrollFragment == null) {
                        selfEnrollFragment = new SelfEnrollFragment();
                        selfEnrollFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitle);
                        selfEnrollFragment.setCancelEventListener(ProcessEventTask.this::dismissResultDialog);
                    }
                    // A dialog that is still showing from an earlier event is dismissed first, so
                    // the same instance can be shown again.
                    if (selfEnrollFragment.isVisible()) {
                        selfEnrollFragment.dismiss();
                    }
                    selfEnrollFragment.show(fragmentManager, "SelfEnrollFragment_dialog");
                } else {
                    // Reached when the response is null or its status is anything other than
                    // EnrolledForEvent.
                    if (!(showConnectionFailedError(errorCode) || showDeviceRegistrationError(errorCode) || showInvalidResponseError(errorCode))) {
                        LoggerUtil.log(TAG, "Mark attendance Error code: " + errorCode);

                        switch (errorCode) {
                            case DEVICE_NOT_REGISTERED:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_device_registration_error, AttendanceFragment.this.getActivity());
                                break;
                            case FAILED_TO_EXTRACT:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_failed_to_identify_please_capture_with_enough_lighting, getActivity());
                                break;
                            case BIOMETRIC_VERIFICATION_FAILED:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_biometric_verification_failed, getActivity());
                                break;
                            case NO_BIOMETRIC_FOR_USER:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_user_biometric_has_not_been_enrolled, getActivity());
                                break;
                            case UNSUPPORTED_MODALITY:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_modality_not_supported, getActivity());
                                break;
                            case CUSTOMER_BLOCKED:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_customer_account_is_restricted, getActivity());
                                break;
                            case USER_BLOCKED:
                            case DEVICE_OR_USER_DISABLED:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_operation_is_restricted, getActivity());
                                break;
                            case DEVICE_DISABLED:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_user_device_is_blocked, getActivity());
                                break;
                            case RESTRICTED_TIME:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_current_time_is_restricted, getActivity());
                                break;
                            case INVALID_DATA:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_server_did_not_accept_enrolled_data, getActivity());
                                break;
                            case LOCATION_RESTRICTED:
                                // This check uses this fragment's restricted locations and the
                                // task's location, which may be null. Each branch shows the
                                // specific reason first and then the blocked message.
                                LocationRestrictionInfo locationRestrictionInfo = LocationUtil.checkInsideRestrictedAreaWithInfo(location, restrictedLocations);
                                if (locationRestrictionInfo.isAccepted() && locationRestrictionInfo.isBypassable()) {
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, com.pelnenor.commonutils.R.string.location_restricted, getActivity());
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_user_device_is_blocked, getActivity());
                                } else if (!locationRestrictionInfo.isLocationAvailable()) {
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.location_not_available_check_settings, getActivity());
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_user_device_is_blocked, getActivity());
                                } else if (locationRestrictionInfo.getDistance() > locationRestrictionInfo.getRadius()) {
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, getString(R.string.location_away_from_restricted, locationRestrictionInfo.getDistance(), locationRestrictionInfo.getCurrentAccuracy()), getActivity());
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_user_device_is_blocked, getActivity());
                                } else {
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.location_accuracy_not_enough, getActivity());
                                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_user_device_is_blocked, getActivity());
                                }
                                break;
                            case UNKNOWN:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_unknown_error, getActivity());
                                break;
                            case INSUFFICIENT_EVENT_GAP:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_time_gap_between_user_events_is_too_close, getActivity());
                                break;
                            case NO_SHIFTS_ASSIGNED_FOR_USER:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_user_has_no_shifts_assigned_today, getActivity
                                        ());
                                break;
                            case INVALID_CLIENT_TIME:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_time_difference_detected, getActivity());
                                break;
                            case IMAGE_SIZE_EXCEEDS_LIMIT:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_image_size_exceed_the_limit, getActivity());
                                break;
                            case INVALID_PARAMETERS:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_no_templates_or_images_sent_by_client, getActivity());
                                break;
                            case ALREADY_CHECKIN:
                            case ALREADY_CHECKOUT:
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_not_allowed_to_make_attendance_before_timeout, getActivity());
                                break;
                            default:
                                // Codes without their own message show the server's message text
                                // as it is.
                                EventToast.showToast(EventToast.EventToastLevel.ERROR, errorMessage, getActivity());
                                break;
                        }
                    }
                }
                // Runs after success and after errors alike. The stored event type 1 shows checked
                // in, 2 shows checked out, and any other value clears the status view.
                if (callbacks != null) {
                    if (V4SettingsUtil.getCurrentUserEventType() == 1) {
                        callbacks.updatePersonStatusView(EventType.CHECKIN);
                    } else if (V4SettingsUtil.getCurrentUserEventType() == 2) {
                        callbacks.updatePersonStatusView(EventType.CHECKOUT);
                    } else {
                        callbacks.updatePersonStatusView(null);
                    }
                }

                // Capture restarts after every processed result, so the next person can be
                // captured.
                if (captureDeviceFragment != null) {
                    captureDeviceFragment.startCapture();
                }
            }
        }

        @Override
        protected void onPostExecute(TaskEnrollEventData result) {
            onEventProcessed(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            startTime = System.currentTimeMillis();
            ProgressIndicatorUtil.showProgressIndicator(getActivity(), getString(R.string.progress), getString(R.string.verifying), Boolean.FALSE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            LoggerUtil.log(TAG, "ProcessEvent onCancelled true ");
            if (getActivity().isDestroyed()) return;
            ProgressIndicatorUtil.dismiss();

            if (selfEnrollFragment != null && selfEnrollFragment.isVisible()) {
                selfEnrollFragment.dismiss();
            }

            if (captureDeviceFragment != null) {
                captureDeviceFragment.startCapture();
            }
        }

    }

    /**
     * Shows a modal progress dialog while it checks in turn that location is enabled and fine
     * permission is granted. It then waits for a fix and passes the result to proceedForEvent. The
     * progress values 2, 3 and 4 select the dialog message for each stage.
     */
    private class LocationCheckTask extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        private Bitmap bitmap;
        private AlertDialog progressDialog;
        private TextView messageView;
        private LocationByPassDialog bypassDialog;

        /**
         * Read on the UI thread when the task is constructed. It is replaced only if a fix exists
         * after the wait, so it may still be null in proceedForEvent.
         */
        NCheckLocation bestLocation = LocationService.getLocationManager().getCurrentBestLocation
                (getActivity());

        /**
         * Records how far the checks got, so onPostExecute can name the first check that failed.
         */
        private boolean locationServiceEnabled = false;
        private boolean locationPermissionGranted = false;

        @Override
        protected Boolean doInBackground(Void params) {

            boolean success = false;

            publishProgress(2);
            DebugUtil.delay(false);

            if (LocationUtil.isLocationServiceEnabled(getActivity())) {
                locationServiceEnabled = true;
                publishProgress(3);

                DebugUtil.delay(false);

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationPermissionGranted = true;
                    publishProgress(4);
                    // Location updates are restarted on the UI thread, as onResume does, while
                    // this background thread waits.
                    getActivity().runOnUiThread(() -> LocationService.getLocationManager().restartLocationUpdates(getActivity()));
                    // Wait up to 10 seconds for a location fix
                    long start = System.currentTimeMillis();
                    // Polls every 100 ms. It stops when a fix appears, when the task is cancelled,
                    // or when 10000 ms have passed. An interrupted sleep is only printed, and
                    // polling continues.
                    while (LocationService.getLocationManager().getCurrentBestLocation(getActivity()) == null && !isCancelling() && System.currentTimeMillis() - start < 10000) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (LocationService.getLocationManager().getCurrentBestLocation(getActivity()) != null) {
                        bestLocation = LocationService.getLocationManager().getCurrentBestLocation(getActivity());
                        LoggerUtil.log(TAG, bestLocation.getLatitude() + " " + bestLocation.getLongitude());
                    }

                    success = true;
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The progress dialog goes away before any toast or further dialog appears.
            progressDialog.dismiss();

            if (success) {
                proceedForEvent(bestLocation);
            } else {
                // A disabled location service takes precedence over a missing permission, so only
                // one warning is shown before capture restarts.
                if (!locationServiceEnabled) {
                    EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.location_service_not_enabled, getActivity());
                } else if (!locationPermissionGranted) {
                    EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.location_permission_denied, getActivity());
                }
                captureDeviceFragment.startCapture();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            switch (progress[0]) {
                case 2:
                    messageView.setText(R.string.check_location_settings);
                    break;
                case 3:
                    messageView.setText(R.string.check_location_permissions);
                    break;
                case 4:
                    messageView.setText(R.string.waiting_for_location);
                    break;
                default:
                    break;
            }
        }

        /**
         * The bitmap is kept so that the event request made after the wait can send it.
         */
        public LocationCheckTask(Bitmap bitmap) {

            this.bitmap = bitmap;
        }

        /**
         * A fix inside an allowed area is sent. If bypass is allowed, a fix outside the areas, or
         * no fix at all, opens the bypass dialog and returns. Otherwise the event is sent anyway
         * with the location it has, and a LOCATION_RESTRICTED reply is handled in
         * onEventProcessed.
         */
        private void proceedForEvent(final NCheckLocation location) {
            ProcessEventTask processEventTask;
            if (location != null) {
                LoggerUtil.log(TAG, "Location available:" + location.toString());

                if (LocationUtil.checkInsideRestrictedArea(location, restrictedLocations)) {
                    processEventTask = new ProcessEventTask(location, null);
                } else if (LocationUtil.isBypassAllowed(restrictedLocations)) {
                    showBypassDialog(bitmap, getString(R.string.location_not_inside), getString(R.string.enter_bypass_comment), location);
                    return;
                } else {
                    processEventTask = new ProcessEventTask(location, null);
                }
            } else {
                LoggerUtil.log(TAG, "Location not available");
                if (LocationUtil.isBypassAllowed(restrictedLocations)) {
                    showBypassDialog(bitmap, getString(R.string.location_not_available), getString(R.string.enter_bypass_comment), location);
                    return;
                } else {
                    processEventTask = new ProcessEventTask(location, null);
                }
            }
            // Stored in the outer field so that onPause can cancel the request.
            AttendanceFragment.this.processEventTask = processEventTask;
            AttendanceFragment.this.processEventTask.execute(bitmap);
        }

        /**
         * Confirming the dialog sends the event with the entered comment as the outer
         * processEventTask. Dismissing it restarts capture. The dialog is kept so that onCancelled
         * can close it.
         */
        private void showBypassDialog(final Bitmap bitmap, String title, String message, final NCheckLocation location) {
            bypassDialog = LocationByPassDialog.newInstance(getActivity(), title, message,
                    comment -> {
                        processEventTask = new ProcessEventTask(location, comment);
                        processEventTask.execute(bitmap);
                    },
                    () -> captureDeviceFragment.startCapture());

            bypassDialog.show(getChildFragmentManager(), LocationByPassDialog.TAG);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (!getActivity().isDestroyed() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (!getActivity().isDestroyed() && bypassDialog != null && bypassDialog.isVisible()) {
                bypassDialog.dismiss();
                bypassDialog = null;
            }
            captureDeviceFragment.startCapture();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_location_update, null);
            messageView = view.findViewById(R.id.txtUserMessage);
            builder.setView(view);
            progressDialog = builder.create();
            progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

}
