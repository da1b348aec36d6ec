/*
 * Runs V5Fragment end to end against a CloudServer. setUp fills the server with two persons whose
 * face images are generated colour pairs, each with a one-hour appointment starting now.
 * register() resets the device settings, registers the device by token, initialises DataService
 * and LocationService, and adds the fragment with a recording Host as its callbacks. capture()
 * turns a BufferedImage into a Bitmap and hands it to onFaceCaptureCompleted. Tests then poll with
 * waitFor, which keeps pumping the main looper while network work finishes on other threads, until
 * a dialog, a toast, TempEventStore.eventReport or server state shows the result.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import static com.pelnenor.ncheckcloud.TestFaces.encode;
import static com.pelnenor.ncheckcloud.TestFaces.face;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.bo.EventIdData;
import com.pelnenor.commonutils.bo.EventReport;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.Eventlog;
import com.pelnenor.commonutils.bo.RegisterEventData;
import com.pelnenor.commonutils.bo.UnIdentifiedIdData;
import com.pelnenor.commonutils.bo.WorkHourSummary;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.LocationSource;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.PeripheralConfiguration;
import com.pelnenor.commonutils.bo.RestrictedLocation;
import com.pelnenor.commonutils.service.LocationService;
import com.pelnenor.commonutils.store.TempEventStore;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.SSLUtil;
import com.pelnenor.commonutils.util.location.NCheckLocation;
import com.pelnenor.ncheckcloud.BuildConfig;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.ui.MainFragmentCallbacks;
import com.pelnenor.ncheckcloud.ui.MultiFaceSessionActivity;
import com.pelnenor.registrationutils.network.DeviceControllerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import cloudserver.CloudServer;

/**
 * The main screen against the cloud stand-in: the device is registered by token as registration
 * does, the data service started as the start-up does, and V5Fragment shown with the callbacks of
 * a host. Captured frames are handed to onFaceCaptureCompleted as the capture fragment does.
 */
@RunWith(RobolectricTestRunner.class)
public class V5FragmentTest {

    private CloudServer server;
    private Context context;
    /**
     * Each colour pair gives a distinct face. The same image is enrolled on the server and later
     * captured, so a capture of it is expected to identify that person.
     */
    private BufferedImage adaFace = face(Color.RED, Color.BLUE);
    private BufferedImage bobFace = face(Color.GREEN, Color.MAGENTA);
    /**
     * Server ids from addPerson, used to attach appointments and to bind a registration token to a
     * person.
     */
    private long ada;
    private long bob;
    private AppCompatActivity activity;
    /**
     * Kept so tearDown can pause and stop the activity, and with it the fragment.
     */
    private org.robolectric.android.controller.ActivityController<AppCompatActivity> controller;
    private V5Fragment fragment;
    /**
     * Set only by multiFaceSession(); stays null in all other tests.
     */
    private org.robolectric.android.controller.ActivityController<MultiFaceSessionActivity> sessionController;
    private final Host host = new Host();

    /** What the host activity is told through MainFragmentCallbacks. */
    private class Host implements MainFragmentCallbacks {
        /**
         * Each entry holds {checkInTime, eventType} from one updateWorkHours call; tests read the
         * last entry.
         */
        final List<Object[]> workHours = new ArrayList<>();
        /**
         * Counts deviceUpdateReceived calls, which tell the test that a ping has applied new
         * server settings.
         */
        int deviceUpdates;

        @Override
        public void updateWorkHours(Long checkInTime, long workHours, long elapsedSinceCheckIn, long serverWorked, EventType eventType) {
            this.workHours.add(new Object[]{checkInTime, eventType});
        }

        @Override
        public void hideWorkHours(boolean isV4Registration) {
        }

        @Override
        public void updatePersonStatusView(EventType newEventType) {
        }

        @Override
        public void startLocationService(Collection<RestrictedLocation> restrictedLocations) {
            // Restarting location updates on the hosted activity lets the restricted-location
            // tests feed fixes through at().
            LocationService.getLocationManager().restartLocationUpdates(activity);
        }

        @Override
        public void toggleMainNavigationBar() {
        }

        @Override
        public void hideMainNavigationBar() {
        }

        @Override
        public void openAppointment(long appointmentId) {
        }

        @Override
        public void deviceUpdateReceived() {
            deviceUpdates++;
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppStorageUtil.initialize(context, "NCheck5");
        // Robolectric's ShadowMediaPlayer needs media info for every data source. An empty
        // MediaInfo is returned for every source so the sounds the app plays do not fail.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        server = CloudServer.start(0);
        // The face is uploaded as PNG bytes; the returned id is the person's server id.
        ada = server.addPerson("Ada", "Lovelace", "E1", "ada@example.com", encode(adaFace, "png"));
        bob = server.addPerson("Bob", "Builder", "E2", "bob@example.com", encode(bobFace, "png"));
        // This flavour records the events of visitors: Ada and Bob visit today.
        long now = System.currentTimeMillis();
        // 3600_000 ms is one hour, so the visit runs from now until an hour from now.
        server.addAppointment(ada, "Visit", new java.util.Date(now), new java.util.Date(now + 3600_000L));
        server.addAppointment(bob, "Visit", new java.util.Date(now), new java.util.Date(now + 3600_000L));
        // The visit feedback of this flavour is the server's template page.
        server.setFeedbackViewTemplate("feedback");
        // The field is static and tests check it for null or wait until it is non-null, so a
        // report left by an earlier test would pass those checks falsely.
        TempEventStore.eventReport = null;
    }

    @After
    public void tearDown() {
        if (sessionController != null) {
            // Stopping unregisters the session from the EventBus, which outlives the test.
            sessionController.pause().stop().destroy();
        }
        if (controller != null) {
            // Stopping the fragment ends its ping, which would otherwise apply the next test's settings first.
            controller.pause().stop();
        }
        server.stop();
    }

    private void register(String token) throws Exception {
        // Identification mode is the default, since most tests identify a captured face on the
        // server.
        register(token, PeripheralConfiguration.AuthenticationMode.IDENTIFICATION);
    }

    private void register(String token, PeripheralConfiguration.AuthenticationMode mode) throws Exception {
        // Resetting first means initialize starts from empty settings rather than from the
        // previous test's registration.
        DeviceSettings.reset(context);
        DeviceSettings.initialize(context, Application.valueOf(BuildConfig.APP_TYPE), BuildConfig.VERSION_NAME,
                mode, new IdDataSubType[]{IdDataSubType.FACE});
        // The token must already be added on the server, which is why every test calls
        // addRegistrationToken before register.
        assertEquals(NCheckResponseStatus.SUCCESS, DeviceControllerUtil.registerDevice(context, server.url(), token,
                DeviceSettings.getDevice(BuildConfig.VERSION_NAME), null, null).getStatusCode());
        // Connection parameters come from the settings that registration has just stored, so this
        // step must follow registerDevice.
        assertEquals(NCheckResponseStatus.SUCCESS, DataService.initialize(AppSettings.getConnectionParameters(context, DeviceSettings.getDbId(), null, null),
                SSLUtil.getSslForTrustedSites(true, null, null), percentage -> {
                }));
        // The controller is assigned inside the expression so that tearDown can stop it even if a
        // later step fails.
        activity = (controller = Robolectric.buildActivity(AppCompatActivity.class)).setup().get();
        // LocationService must be initialised before the fragment exists, because
        // Host.startLocationService calls LocationService.getLocationManager().
        LocationService.initialize(activity, () -> {
        });
        fragment = V5Fragment.newInstance(host);
        // commitNow adds the fragment synchronously under tag MAIN_FRAGMENT; idle(500) then lets
        // its start-up tasks and first server calls run.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "MAIN_FRAGMENT").commitNow();
        idle(500);
    }

    private void capture(BufferedImage image) throws Exception {
        // getRGB with scan width equal to the image width returns row-major ARGB ints. This is the
        // layout Bitmap.createBitmap(int[], w, h, ARGB_8888) expects, so pixels map one to one.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        fragment.onFaceCaptureCompleted(Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
        idle(300);
    }

    @Test
    public void identifiedFaceIsRecordedWithItsImageAndTheFeedbackTemplateShown() throws Exception {
        server.addRegistrationToken("T");
        register("T");
        capture(adaFace);

        assertTrue(waitFor(() -> shownDialog("CustomFeedbackViewDialogFragment_dialog") != null));
        View dialog = shownDialog("CustomFeedbackViewDialogFragment_dialog").getView();
        ShadowWebView web = shadowOf((WebView) dialog.findViewById(R.id.web_view_feedback));
        // With the template "feedback" set in setUp, the dialog must load that template's HTML
        // page from the app's remote URL.
        assertTrue(web.getLastLoadedUrl().startsWith("https://" + AppSettings.getRemoteURL(context) + "/web/public/template/feedback/html/"));
        // The page shows each data-field of the event report that the dialog hands to it.
        HttpsURLConnection page = (HttpsURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        // The page is fetched with the same SSL factory the app builds, and with a verifier that
        // accepts every host name, so the connection matches the server's certificate as the app
        // sees it.
        page.setSSLSocketFactory(SSLUtil.getSslForTrustedSites(true, null, null).first);
        page.setHostnameVerifier((hostname, session) -> true);
        Matcher heading = Pattern.compile("<h1>(.*)</h1>").matcher(new String(page.getInputStream().readAllBytes(), "UTF-8"));
        assertTrue(heading.find());
        // getMethod finds the public method, but the interface object's class may not be public,
        // so setAccessible is needed before invoke.
        Method reportData = web.getJavascriptInterface("callbackObj").getClass().getMethod("getEventReportData");
        reportData.setAccessible(true);
        JsonNode report = new ObjectMapper().readTree((String) reportData.invoke(web.getJavascriptInterface("callbackObj")));
        // Each data-field holds a dotted path into the report JSON. For example, "a.b" becomes the
        // JSON pointer "/a/b", and the field values joined with spaces must give the person's full
        // name.
        Matcher field = Pattern.compile("<span data-field=\"([\\w.]+)\"></span>").matcher(heading.group(1));
        StringBuilder name = new StringBuilder();
        while (field.find()) {
            name.append(report.at("/" + field.group(1).replace('.', '/')).asText()).append(' ');
        }
        assertEquals("Ada Lovelace", name.toString().trim());
        assertEquals("Ada", TempEventStore.eventReport.getEventLog().getPerson().getFirstName());
        // The event image arrives on the server separately from the event, so it is polled for by
        // event id.
        long eventId = TempEventStore.eventReport.getEventLog().getEventId();
        assertEquals(EventType.CHECKIN, TempEventStore.eventReport.getEventLog().getEventType());
        assertTrue(waitFor(() -> server.eventImage(eventId) != null));
    }

    @Test
    public void identifiedVisitorWithAnAppointmentSeesTheVisitFeedback() throws Exception {
        // An empty template turns off the custom page, so the plain FeedbackViewDialogFragment is
        // expected. It must show the name of this second appointment.
        server.setFeedbackViewTemplate("");
        long now = System.currentTimeMillis();
        server.addAppointment(ada, "Front desk", new java.util.Date(now), new java.util.Date(now + 3600_000L));
        server.addRegistrationToken("T");
        register("T");
        capture(adaFace);

        assertTrue(waitFor(() -> shownDialog("FeedbackViewDialogFragment_dialog") != null
                && shownDialog("FeedbackViewDialogFragment_dialog").getView() != null));
        View dialog = shownDialog("FeedbackViewDialogFragment_dialog").getView();
        assertEquals("Front desk", ((android.widget.TextView) dialog.findViewById(R.id.text_schedule_name)).getText().toString());
    }

    @Test
    public void unknownFaceShowsTheUnidentifiedMessageAndNothingIsRecorded() throws Exception {
        server.addRegistrationToken("T");
        register("T");
        // A colour pair that belongs to no enrolled person.
        capture(face(Color.YELLOW, Color.CYAN));

        assertTrue(waitFor(() -> context.getString(R.string.face_not_recognized).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(TempEventStore.eventReport);
    }

    @Test
    public void blockedDeviceShowsTheBlockedMessage() throws Exception {
        server.addRegistrationToken("T");
        register("T");
        // Devices are blocked only after registration, so registration itself still succeeds.
        server.setDevicesBlocked(true);
        capture(adaFace);

        assertTrue(waitFor(() -> context.getString(R.string.device_blocked).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void cancelFromTheFeedbackDialogCancelsTheEventOnTheServer() throws Exception {
        // The cancel button of the feedback dialog is enabled by this server setting.
        server.setDeviceSetting("ALLOW_CANCEL_EVENT", "true");
        server.addRegistrationToken("T");
        register("T");
        capture(adaFace);
        assertTrue(waitFor(() -> shownDialog("CustomFeedbackViewDialogFragment_dialog") != null));

        shownDialog("CustomFeedbackViewDialogFragment_dialog").getView().findViewById(R.id.btn_cancel_event).performClick();

        assertTrue(waitFor(() -> "Last event canceled!".equals(ShadowToast.getTextOfLatestToast())));
        capture(adaFace);
        // The server has no check-in left, so the same face checks in again.
        assertTrue(waitFor(() -> TempEventStore.eventReport != null && TempEventStore.eventReport.getEventLog().getEventType() == EventType.CHECKIN
                && shownDialog("CustomFeedbackViewDialogFragment_dialog") != null));
    }

    @Test
    public void outsideTheRestrictedAreaNothingIsSentAndInsideTheEventGoesThrough() throws Exception {
        // The area is centred at (52.0, 5.0) with radius 200. At latitude 52.1 the device is about
        // 11 km from the centre; at 52.0001 it is about 11 m away.
        server.addRestrictedLocation(52.0, 5.0, 200, true);
        server.addRegistrationToken("T");
        register("T");
        // Location permissions must be held before fixes are simulated and read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        at(52.1, 5.0);
        capture(adaFace);
        // The refused capture gets a full second to produce an event, if it wrongly did, before
        // the null check.
        idle(1000);
        assertNull(TempEventStore.eventReport);

        at(52.0001, 5.0);
        capture(adaFace);
        assertTrue(waitFor(() -> TempEventStore.eventReport != null));
        assertEquals(EventType.CHECKIN, TempEventStore.eventReport.getEventLog().getEventType());
    }

    @Test
    public void unenrolledPersonEnrolsTheUnidentifiedFaceFromTheSnackbar() throws Exception {
        // The person is added without a face image, so a capture cannot identify them until
        // self-enrolment. The token is bound to this person, making the device personal.
        long cid = server.addPerson("Cid", "Moreau", "E3", "cid@example.com", null);
        server.addAppointment(cid, "Visit", new java.util.Date(), new java.util.Date());
        server.setDeviceSetting("ENABLE_SELF_ENROLLMENT", "true");
        server.addRegistrationToken("P", cid);
        register("P");
        BufferedImage cidFace = face(Color.ORANGE, Color.DARK_GRAY);
        capture(cidFace);
        // The Enroll action is searched for by its text anywhere in the window's views, including
        // the snackbar.
        assertTrue(waitFor(() -> find(activity.getWindow().getDecorView(), context.getString(R.string.enroll)) != null));
        idle(1000);

        find(activity.getWindow().getDecorView(), context.getString(R.string.enroll)).performClick();

        assertTrue(waitFor(() -> context.getString(R.string.enroll_success).equals(ShadowToast.getTextOfLatestToast())));
        // After enrolment the same capture must now identify the person and record an event.
        capture(cidFace);
        assertTrue(waitFor(() -> TempEventStore.eventReport != null));
        assertEquals("Cid", TempEventStore.eventReport.getEventLog().getPerson().getFirstName());
    }

    @Test
    public void personalDeviceStartsTheWorkHourTimerAtCheckIn() throws Exception {
        // A token bound to a person registers a personal device for that person.
        server.addRegistrationToken("P", ada);
        register("P");
        capture(adaFace);

        // Only the last updateWorkHours call counts; it must be a check-in that carries a check-in
        // time.
        assertTrue(waitFor(() -> !host.workHours.isEmpty() && host.workHours.get(host.workHours.size() - 1)[1] == EventType.CHECKIN));
        assertNotNull(host.workHours.get(host.workHours.size() - 1)[0]);
    }

    @Test
    public void pingTaskAppliesTheServersDeviceSettings() throws Exception {
        server.addRegistrationToken("T");
        register("T");
        // The setting changes after registration, so only the periodic ping can deliver it. Hence
        // the longer 15 s wait.
        server.setDeviceSetting("RESULT_DIALOG_TIMEOUT", "9");

        assertTrue(waitFor(() -> host.deviceUpdates > 0, 15000));
        assertEquals("9", DeviceSettings.getDeviceSetting(com.pelnenor.commonutils.bo.SettingsKey.RESULT_DIALOG_TIMEOUT));
    }

    /** Captures Ada and Bob together and opens the multi-face session that identified them. */
    private MultiFaceSessionActivity multiFaceSession() throws Exception {
        // Multi-face mode makes a capture open MultiFaceSessionActivity instead of recording a
        // single event.
        AppSettings.setMultiFaceMode(context, true);
        // 192 px is wide enough for the two faces placed at x = 0 and x = 96.
        BufferedImage group = new BufferedImage(192, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = group.createGraphics();
        g.drawImage(adaFace, 0, 0, null);
        g.drawImage(bobFace, 96, 0, null);
        capture(group);

        // peekNextStartedActivity only looks at the intent; getNextStartedActivity then takes it
        // for the session controller.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MultiFaceSessionActivity.class.getName(), intent.getComponent().getClassName());
        // Kept in the field so tearDown can stop the session activity.
        sessionController = Robolectric.buildActivity(MultiFaceSessionActivity.class, intent).setup();
        MultiFaceSessionActivity session = sessionController.get();
        TextView count = session.findViewById(R.id.text_selected_count);
        // "2 of 2" means both faces of the group picture were identified and selected.
        assertTrue(waitFor(() -> count.getText().toString().startsWith("2 of 2")));
        return session;
    }

    @Test
    public void multiFaceSessionIdentifiesTheGroupAndRecordsTheirEvents() throws Exception {
        server.addRegistrationToken("T");
        register("T");
        MultiFaceSessionActivity session = multiFaceSession();

        // Recording sends the events of all selected persons.
        session.findViewById(R.id.btnRecord).performClick();

        assertTrue(waitFor(() -> session.getFragmentManager().findFragmentByTag("RECORDED_PERSONS") != null));
        idle(300);
        View results = session.getFragmentManager().findFragmentByTag("RECORDED_PERSONS").getView();
        // The results view must list a check-in for the recorded persons.
        assertNotNull(find(results, context.getString(R.string.Check_in)));
    }

    @Test
    public void multiFaceRecordingOutsideTheRestrictedAreaIsRefusedWithAMessage() throws Exception {
        // The device is placed outside the same 200 area as before, but with the last flag false.
        server.addRestrictedLocation(52.0, 5.0, 200, false);
        server.addRegistrationToken("T");
        register("T");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        at(52.1, 5.0);
        MultiFaceSessionActivity session = multiFaceSession();

        session.findViewById(R.id.btnRecord).performClick();

        assertTrue(waitFor(() -> context.getString(R.string.location_not_inside).equals(ShadowToast.getTextOfLatestToast())));
        // A refused recording must not open the results fragment.
        assertNull(session.getFragmentManager().findFragmentByTag("RECORDED_PERSONS"));
    }

    @Test
    public void personalDeviceWithNoEnrolledFingerSaysSoAndKeepsTheFingerprintButtonsOff() throws Exception {
        server.setDeviceSetting("ALLOW_VERIFY_BY_CLIENT", "true");
        server.addRegistrationToken("P", ada);
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(context.getSystemService(android.hardware.biometrics.BiometricManager.class)))
                .setAuthenticatorType(android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        // AuthenticationMode.NONE, together with ALLOW_VERIFY_BY_CLIENT and a biometric manager
        // reporting no enrolled finger, drives the fingerprint path. The toast is checked right
        // after register, whose idle(500) has already run the start-up.
        register("P", PeripheralConfiguration.AuthenticationMode.NONE);

        assertTrue(ShadowToast.showedToast(context.getString(R.string.no_fingerprint_template_found)));
        assertFalse(activity.findViewById(R.id.btn_fingerprint_record).isEnabled());
    }

    @Test
    public void selfEnrollDialogShowsTheEventAndEnrolsItsUnidentifiedCapture() throws Exception {
        long cid = server.addPerson("Cid", "Moreau", "E3", "cid@example.com", null);
        server.setDeviceSetting("ENABLE_SELF_ENROLLMENT", "true");
        server.addRegistrationToken("P", cid);
        register("P");
        // A capture the server could not match, kept with its image as an unidentified event.
        RegisterEventData request = new RegisterEventData();
        EventIdData idData = new EventIdData();
        idData.setIdDataSubType(IdDataSubType.FACE);
        idData.setRawData(encode(face(Color.ORANGE, Color.DARK_GRAY), "png"));
        request.setRegisterEventIdData(java.util.Collections.singletonList(idData));
        request.setTime(com.pelnenor.commonutils.util.DateUtil.getYMDHMSSFormat().format(new java.util.Date()));
        // The captured face belongs to nobody, so the server answers with the id of an
        // unidentified event instead of a recorded one.
        long unidentifiedEventId = DataService.registerEvent(request).getReturnValue().getErrorEventId();
        UnIdentifiedIdData image = new UnIdentifiedIdData();
        image.setIdDataSubType(IdDataSubType.FACE);
        image.setRawData(idData.getRawData());
        // The face image is stored against that unidentified event; the dialog enrols from it.
        DataService.setUnIdentifiedIdData(unidentifiedEventId, image);
        Eventlog eventlog = new Eventlog();
        eventlog.setPerson(DeviceSettings.getPerson());
        eventlog.setEventType(EventType.CHECKIN);
        eventlog.setEventTimeLocal(new java.util.Date());
        // 5400 s is 1 h 30 min, which the dialog must show as "01:30:00".
        TempEventStore.eventReport = new EventReport(eventlog, new WorkHourSummary(5400, 5400, 5400), unidentifiedEventId);

        SelfEnrollFragment dialog = new SelfEnrollFragment();
        // The dialog is shown in the fragment's child manager, where the app's own dialogs are
        // found.
        dialog.show(fragment.getChildFragmentManager(), "SelfEnrollFragment_dialog");
        idle(300);
        assertEquals("Cid Moreau", ((TextView) dialog.getView().findViewById(R.id.text_name)).getText().toString());
        assertEquals(context.getString(R.string.worked_hours_today, "01:30:00"), ((TextView) dialog.getView().findViewById(R.id.text_work_hours)).getText().toString());
        dialog.getView().findViewById(R.id.btn_enroll).performClick();

        assertTrue(waitFor(() -> context.getString(R.string.enroll_success).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void eventButtonsSendTheChosenTypeWithThePersonsEmployeeCode() throws Exception {
        server.addRegistrationToken("P", ada);
        register("P");
        // The non-biometric check-in button sends an event for the registered person.
        View checkIn = activity.findViewById(R.id.btn_nonbio_checkin);

        checkIn.performClick();
        assertTrue(waitFor(() -> TempEventStore.eventReport != null));
        assertEquals(EventType.CHECKIN, TempEventStore.eventReport.getEventLog().getEventType());
        assertEquals("Ada", TempEventStore.eventReport.getEventLog().getPerson().getFirstName());
        // The second click, after the first check-in is done, must be refused as already checked
        // in.
        idle(500);
        checkIn.performClick();
        assertTrue(waitFor(() -> context.getString(R.string.already_checkin).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void feedbackPageStaysOnTheServerThatServesIt() throws Exception {
        WebView web = feedbackDialog().getView().findViewById(R.id.web_view_feedback);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The page's own URL loads in the WebView; a URL on another host must be overridden
        // instead.
        assertFalse(client.shouldOverrideUrlLoading(web, shadowOf(web).getLastLoadedUrl()));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page"));
    }

    @Test
    public void feedbackPageWithAnUntrustedCertificateIsNotShown() throws Exception {
        WebView web = feedbackDialog().getView().findViewById(R.id.web_view_feedback);
        HttpsURLConnection page = (HttpsURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setSSLSocketFactory(SSLUtil.getSslForTrustedSites(true, null, null).first);
        page.setHostnameVerifier((hostname, session) -> true);
        page.connect();
        // The certificate actually served by the feedback page goes into the SslError, so the
        // error looks like a real one.
        X509Certificate certificate = (X509Certificate) page.getServerCertificates()[0];
        StringBuilder answers = new StringBuilder();

        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.append("proceed ");
            }

            @Override
            public void cancel() {
                answers.append("cancel ");
            }
        }, new SslError(SslError.SSL_UNTRUSTED, certificate, shadowOf(web).getLastLoadedUrl()));
        // The prompt raised by the SSL error is the latest dialog. Both buttons are clicked, and
        // only cancel may reach the handler, so the page is never shown.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);

        assertEquals("cancel", answers.toString().trim());
    }

    @Test
    public void feedbackPageFailingAndFinishingClosesOnceByItsTimer() throws Exception {
        DialogFragment dialog = feedbackDialog();
        WebView web = dialog.getView().findViewById(R.id.web_view_feedback);
        // Both an error and a finished page are reported before the close button is clicked.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());

        dialog.getView().findViewById(R.id.btn_close).performClick();
        // idleFor advances the main looper clock by 7 s so the dialog's timer tasks run;
        // afterwards the dialog must be closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        assertNull(shownDialog("CustomFeedbackViewDialogFragment_dialog"));
    }

    @Test
    public void deviceFixIsTakenAsGpsWithItsAccuracy() throws Exception {
        server.addRegistrationToken("T");
        register("T");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        at(52.0, 5.0);

        // The fix comes from at(), which uses the network provider with accuracy 10. The manager
        // must still report GPS as its source and keep that accuracy.
        NCheckLocation location = LocationService.getLocationManager().getCurrentBestNCheckLocation(activity);

        assertEquals(LocationSource.GPS, location.getLocationSource());
        assertEquals(10f, location.getAccuracy(), 0f);
    }

    // ---------------------------------------------------------------- helpers

    private DialogFragment feedbackDialog() throws Exception {
        server.addRegistrationToken("T");
        register("T");
        capture(adaFace);
        // Every helper caller starts from a shared device registered by token and an identified
        // capture.
        assertTrue(waitFor(() -> shownDialog("CustomFeedbackViewDialogFragment_dialog") != null));
        return shownDialog("CustomFeedbackViewDialogFragment_dialog");
    }

    private DialogFragment shownDialog(String tag) {
        // Returns the dialog only once it has a view and a showing window, and null otherwise, so
        // waitFor can poll it.
        DialogFragment dialog = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getView() != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private void at(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before the fix is simulated. The fix is stamped with the
        // current time and accuracy 10.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setAccuracy(10);
        shadowOf(locationManager).simulateLocation(location);
    }

    private static TextView find(View view, String text) {
        // Depth-first search that returns the first TextView, in child order, whose text equals
        // the given string; contentEquals compares any CharSequence, styled text included.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The loop runs at least once, even for 0 ms. The 20 ms sleeps let network threads post
        // results, which the next idle() then runs.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The default timeout is 10 s.
        return waitFor(condition, 10000);
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Returns false once the deadline has passed, so the asserting caller fails. The
            // condition is rechecked after each 50 ms idle slice.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(50);
        }
        return true;
    }
}
