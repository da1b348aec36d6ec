/*
 * Runs DataService calls against a local CloudServer and checks both the answers and what the
 * server recorded. Each test follows the same order. setUp seeds one person, ada, with a PNG face
 * and three noon visits. A register step then obtains a token, registers the device through
 * DeviceControllerUtil and initialises DataService with the stored connection parameters. Only
 * after that do faceEvent and the other DataService calls work, because they read the device's
 * peripheral and connection from DeviceSettings. tearDown stops the server unless a test has
 * already stopped it and cleared the field.
 */
package com.pelnenor.ncheckcloud.logic.communication;

import static com.pelnenor.ncheckcloud.TestFaces.encode;
import static com.pelnenor.ncheckcloud.TestFaces.face;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.bo.AuthenticationError;
import com.pelnenor.commonutils.bo.DeviceView;
import com.pelnenor.commonutils.bo.EventIdData;
import com.pelnenor.commonutils.bo.EventReport;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.IdentifiedPersonView;
import com.pelnenor.commonutils.bo.NCheckResponse;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.commonutils.bo.RegisterEventData;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.bo.UnIdentifiedIdData;
import com.pelnenor.commonutils.bo.WorkHourGroupType;
import com.pelnenor.commonutils.bo.view.report.EventlogView;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.SSLUtil;
import com.pelnenor.commonutils.view.ReportView;
import com.pelnenor.registrationutils.network.DeviceControllerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

    /**
     * The same version string goes to DeviceSettings.initialize and to every getDevice call, so
     * the device that is sent matches the one that was set up.
     */
    private static final String VERSION = "5.2.6.11";
    private CloudServer server;
    private Context context;
    private BufferedImage adaFace;
    private long ada;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppStorageUtil.initialize(context, "NCheck");
        server = CloudServer.start(0);
        adaFace = face(Color.RED, Color.BLUE);
        // addPerson returns the person's id. That id is what appointments, registration tokens and
        // the visits helper are keyed on.
        ada = server.addPerson("Ada", "Lovelace", "E1", "ada@example.com", encode(adaFace, "png"));
        visits(ada, "2026-03-02", "2026-03-03", "2026-03-04");
    }

    /** This flavour records the events of visitors: the person visits on each of the days. */
    private void visits(long personId, String... days) throws ParseException {
        for (String day : days) {
            // Each day string is completed to noon and parsed, and the appointment starts and ends
            // at that instant. A face event on a visit day can then be matched to a visit.
            Date noon = DateUtil.getYMDHMSSFormat().parse(day + " 12:00:00");
            server.addAppointment(personId, "Visit", noon, noon);
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Registers the device with a token as registration does, then starts the data service. */
    private void register(String token) {
        // The reset clears static settings left over from an earlier test before the device is
        // described again with FACE as its only identification type.
        DeviceSettings.reset(context);
        DeviceSettings.initialize(context, Application.VISITOR_CONTROL_LITE, VERSION, null, new IdDataSubType[]{IdDataSubType.FACE});
        assertEquals(NCheckResponseStatus.SUCCESS, DeviceControllerUtil.registerDevice(context, server.url(), token,
                DeviceSettings.getDevice(VERSION), null, null).getStatusCode());
        // The progress callback ignores its percentage; only the final status is checked.
        assertEquals(NCheckResponseStatus.SUCCESS, DataService.initialize(AppSettings.getConnectionParameters(context, DeviceSettings.getDbId(), null, null),
                SSLUtil.getSslForTrustedSites(true, null, null), percentage -> {
                }));
    }

    private void registerToAda() {
        // The token is tied to ada's id, so the device registers as hers. Compare the token "all",
        // which is added without a person.
        server.addRegistrationToken("ada", ada);
        register("ada");
    }

    private static NCheckResponse<EventReport> faceEvent(byte[] image, String localTime) {
        RegisterEventData request = new RegisterEventData();
        EventIdData idData = new EventIdData();
        idData.setPeripheral(DeviceSettings.getPeripheral(IdDataSubType.FACE));
        idData.setIdDataSubType(IdDataSubType.FACE);
        idData.setRawData(image);
        request.setRegisterEventIdData(Collections.singletonList(idData));
        // The offset is the default zone's offset at the current instant, turned from milliseconds
        // into seconds. The event time itself is sent as a local wall-clock string.
        request.setTimezone(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
        request.setTime(localTime);
        return DataService.registerEvent(request);
    }

    @Test
    public void registerEventIdentifiesTheSeededFaceAndAnswersCheckInThenCheckOut() throws IOException {
        registerToAda();
        // The capture is a JPEG while the enrolled image is a PNG, so identification cannot depend
        // on the bytes being identical.
        byte[] capture = encode(adaFace, "jpg");

        NCheckResponse<EventReport> checkIn = faceEvent(capture, "2026-03-02 08:00:00");
        assertEquals(NCheckResponseStatus.SUCCESS, checkIn.getStatusCode());
        assertEquals("Ada", checkIn.getReturnValue().getEventLog().getPerson().getFirstName());
        assertEquals(EventType.CHECKIN, checkIn.getReturnValue().getEventLog().getEventType());

        NCheckResponse<EventReport> checkOut = faceEvent(capture, "2026-03-02 12:30:00");
        assertEquals(EventType.CHECKOUT, checkOut.getReturnValue().getEventLog().getEventType());
        // A check-in at 08:00 and a check-out at 12:30 give 4 × 3600 + 30 × 60 = 16200 worked
        // seconds for the day.
        assertEquals(4 * 3600 + 1800, checkOut.getReturnValue().getWorkHourSummary().getWorkedSecondsOfTheDay());
    }

    @Test
    public void registerEventOfAnUnknownFaceLogsAnUnidentifiedEvent() throws IOException {
        server.addRegistrationToken("all");
        register("all");

        // Green and yellow halves give a face that no seeded person has, so the event cannot be
        // matched.
        NCheckResponse<EventReport> response = faceEvent(encode(face(Color.GREEN, Color.YELLOW), "jpg"), "2026-03-02 08:00:00");

        assertEquals(NCheckResponseStatus.NO_MATCH_FOUND, response.getStatusCode());
        // Even without a match the server records the attempt, and its id is returned as the error
        // event id.
        assertTrue(response.getReturnValue().getErrorEventId() > 0);
    }

    @Test
    public void cancelLastEventRemovesTheCheckIn() throws IOException {
        registerToAda();
        byte[] capture = encode(adaFace, "jpg");
        faceEvent(capture, "2026-03-02 08:00:00");

        assertEquals(NCheckResponseStatus.SUCCESS, DataService.cancelLastEvent().getStatusCode());

        // If the cancelled check-in were still stored, this second capture would come back as a
        // check-out.
        assertEquals(EventType.CHECKIN, faceEvent(capture, "2026-03-02 08:05:00").getReturnValue().getEventLog().getEventType());
    }

    @Test
    public void updateDeviceSyncsTheServersSettings() {
        registerToAda();
        server.setDeviceSetting(SettingsKey.MULTIFACE_MODE.name(), "false");

        NCheckResponse<DeviceView> response = DataService.updateDevice(DeviceSettings.getDevice(VERSION));

        assertEquals(NCheckResponseStatus.SUCCESS, response.getStatusCode());
        // updateDevice on DeviceSettings returns true here, which the test takes to mean the
        // server's changed value was applied locally.
        assertTrue(DeviceSettings.updateDevice(response.getReturnValue()));
        assertEquals("false", DeviceSettings.getDeviceSetting(SettingsKey.MULTIFACE_MODE));
    }

    @Test
    public void getUserThumbnailReturnsTheEnrolledImage() throws IOException {
        registerToAda();

        NCheckResponse<String> response = DataService.getUserThumbnail(DeviceSettings.getPerson());

        // The thumbnail arrives as Base64 text. Decoded, it must equal the PNG bytes given to
        // addPerson.
        assertArrayEquals(encode(adaFace, "png"), Base64.decode(response.getReturnValue(), Base64.DEFAULT));
    }

    @Test
    public void setEventlogIdDataAttachesTheImageToTheEvent() throws IOException {
        registerToAda();
        byte[] capture = encode(adaFace, "jpg");
        long eventId = faceEvent(capture, "2026-03-02 08:00:00").getReturnValue().getEventLog().getEventId();
        EventIdData idData = new EventIdData();
        idData.setIdDataSubType(IdDataSubType.FACE);
        idData.setRawData(capture);

        assertEquals(NCheckResponseStatus.SUCCESS, DataService.setEventlogIdData(eventId, idData).getStatusCode());

        assertArrayEquals(capture, server.eventImage(eventId));
    }

    @Test
    public void enrollBiometricFromUnidentifiedEnrolsTheUploadedFace() throws Exception {
        // Bob is added without a face image, so the server has nothing to compare captures with.
        // His visit makes a later identified event valid.
        long bob = server.addPerson("Bob", "Byte", "E2", "bob@example.com", null);
        visits(bob, "2026-03-02");
        server.addRegistrationToken("bob", bob);
        register("bob");
        byte[] bobFace = encode(face(Color.GREEN, Color.YELLOW), "jpg");
        NCheckResponse<EventReport> first = faceEvent(bobFace, "2026-03-02 08:00:00");
        // With no templates the server answers NO_TEMPLATES_AVAILABLE rather than NO_MATCH_FOUND,
        // and still returns the unidentified event's id.
        assertEquals(NCheckResponseStatus.NO_TEMPLATES_AVAILABLE, first.getStatusCode());
        long unidentifiedId = first.getReturnValue().getErrorEventId();
        UnIdentifiedIdData idData = new UnIdentifiedIdData();
        idData.setIdDataSubType(IdDataSubType.FACE);
        idData.setRawData(bobFace);
        // The image must be attached to the unidentified event before enrolment, because enrolment
        // refers to the event only by its id.
        assertEquals(NCheckResponseStatus.SUCCESS, DataService.setUnIdentifiedIdData(unidentifiedId, idData).getStatusCode());

        assertEquals(AuthenticationError.OK, DataService.enrollBiometricFromUnidentified(unidentifiedId).getReturnValue());

        assertEquals("Bob", faceEvent(bobFace, "2026-03-02 08:01:00").getReturnValue().getEventLog().getPerson().getFirstName());
    }

    @Test
    public void getDeviceGroupUsersReturnsTheGroupsPersons() {
        long bob = server.addPerson("Bob", "Byte", "E2", "bob@example.com", null);
        server.addPersonToGroup(bob, "G1");
        // The token is tied to group G1 instead of a person. Only bob is placed in G1, so ada must
        // not appear in the list.
        server.addGroupRegistrationToken("group", "G1");
        register("group");

        List<Person> persons = DataService.getDeviceGroupUsers().getReturnValue().getData();

        assertEquals(1, persons.size());
        assertEquals("Bob", persons.get(0).getFirstName());
    }

    @Test
    public void identifyPersonsFindsTheFaceInAFrame() throws IOException {
        server.addRegistrationToken("all");
        register("all");
        BufferedImage frame = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 320, 240);
        // The 96-pixel face is drawn with its top-left corner at (112, 72) on a grey 320 × 240
        // frame. The face's bounds must be reported within 8 pixels of that corner.
        g.drawImage(adaFace, 112, 72, null);

        List<IdentifiedPersonView> found = DataService.identifyPersons(encode(frame, "jpg")).getReturnValue();

        assertEquals(1, found.size());
        assertEquals("Ada", found.get(0).getPerson().getFirstName());
        assertEquals(112, found.get(0).getLeft(), 8);
        assertEquals(72, found.get(0).getTop(), 8);
    }

    @Test
    public void getWorkedHourReportSumsTheWorkedHoursPerDayAndWeek() throws IOException {
        registerToAda();
        byte[] capture = encode(adaFace, "jpg");
        faceEvent(capture, "2026-03-02 08:00:00");
        faceEvent(capture, "2026-03-02 12:30:00");
        faceEvent(capture, "2026-03-04 09:00:00");
        faceEvent(capture, "2026-03-04 10:00:00");

        // The -1 arguments are passed for the three trailing filters. The daily range covers the
        // three visit days, including the middle day with no events.
        List<ReportView> daily = DataService.getWorkedHourReport("2026-03-02", "2026-03-04", WorkHourGroupType.DAILY, -1, -1, -1).getReturnValue().getData();
        List<ReportView> weekly = DataService.getWorkedHourReport("2026-03-01", "2026-03-08", WorkHourGroupType.WEEKLY, -1, -1, -1).getReturnValue().getData();

        // Day one holds 08:00 to 12:30, or 16200 s. The middle day holds 0 s, and day three holds
        // 09:00 to 10:00, or 3600 s.
        assertEquals(Arrays.asList(16200L, 0L, 3600L), Arrays.asList(daily.get(0).getWorkHours(), daily.get(1).getWorkHours(), daily.get(2).getWorkHours()));
        assertEquals("2026-03-03", DateUtil.getYMDFormat().format(daily.get(1).getPeriod_start()));
        // The second weekly bucket holds the whole 16200 + 3600 = 19800 s, while the first bucket
        // holds none.
        assertEquals(Arrays.asList(0L, 19800L), Arrays.asList(weekly.get(0).getWorkHours(), weekly.get(1).getWorkHours()));
    }

    @Test
    public void findDevicePersonEventsPagesTheEventsOfTheDay() throws Exception {
        registerToAda();
        byte[] capture = encode(adaFace, "jpg");
        faceEvent(capture, "2026-03-02 08:00:00");
        faceEvent(capture, "2026-03-02 12:30:00");
        faceEvent(capture, "2026-03-03 08:00:00");
        java.util.Date day = DateUtil.getYMDFormat().parse("2026-03-02");

        // The page size is 1 and only the page number changes. The event on the following day is
        // outside the range, so two pages hold data and page 3 is empty.
        List<EventlogView> first = DataService.findDevicePersonEvents(DeviceSettings.getPerson(), day, day, 1, 1).getReturnValue().getData();
        List<EventlogView> second = DataService.findDevicePersonEvents(DeviceSettings.getPerson(), day, day, 2, 1).getReturnValue().getData();
        List<EventlogView> third = DataService.findDevicePersonEvents(DeviceSettings.getPerson(), day, day, 3, 1).getReturnValue().getData();

        assertEquals(EventType.CHECKIN, first.get(0).getEventType());
        // As the event list shows it: the event time shifted by its time zone.
        assertEquals("08:00:00", DateUtil.getHMSFormat().format(DateUtil.addTime(first.get(0).getEventTime(), first.get(0).getTimeZone().intValue())));
        assertEquals(EventType.CHECKOUT, second.get(0).getEventType());
        assertTrue(third.isEmpty());
    }

    @Test
    public void anExpiredTokenIsRenewedWithTheRefreshGrant() throws InterruptedException {
        // A token lifetime of 1 together with a 1.5 s sleep leaves the access token expired before
        // the next call.
        server.setTokenLifetime(1);
        registerToAda();
        Thread.sleep(1500);

        assertEquals(NCheckResponseStatus.SUCCESS, DataService.getDeviceGroupUsers().getStatusCode());
        // The grant log shows a single password grant at registration followed by a refresh grant.
        // The expired token was renewed, not requested again with the password.
        assertEquals(Arrays.asList("password", "refresh_token"), server.grantLog());
    }

    @Test
    public void aDeviceTheServerNoLongerKnowsIsNotRegistered() {
        registerToAda();
        // The device is unregistered on the server while its local settings stay registered. The
        // next call therefore meets a server that no longer knows it.
        assertEquals(NCheckResponseStatus.SUCCESS, DeviceControllerUtil.unRegisterUserDevice(server.url(), null, null).getStatusCode());

        assertEquals(NCheckResponseStatus.DEVICE_NOT_REGISTERED, DataService.updateDevice(DeviceSettings.getDevice(VERSION)).getStatusCode());
    }

    @Test
    public void anUnreachableServerIsASocketTimeout() {
        registerToAda();
        server.stop();
        // The field is cleared so that tearDown does not stop the server a second time.
        server = null;

        assertEquals(NCheckResponseStatus.SOCKET_TIMEOUT, DataService.getDeviceGroupUsers().getStatusCode());
    }
}
