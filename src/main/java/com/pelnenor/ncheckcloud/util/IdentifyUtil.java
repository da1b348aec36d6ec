/*
 * Runs multi-face identification and batch event registration on one shared background thread and
 * reports back on the main thread. All state is static (the single callback, the busy flags and
 * the cancel flag), so only one session at a time can use it. identifyImage posts the identified
 * persons, or an empty list on failure, to identifyCompleted unless cancelIdentification ran
 * first. recordEvent picks the MultifaceSession group persons still to be recorded, registers them
 * one by one with DataService, reports progress after each and hands over all responses at the
 * end.
 */
package com.pelnenor.ncheckcloud.util;

import android.os.Handler;
import android.os.Looper;

import com.pelnenor.commonutils.bo.EventIdData;
import com.pelnenor.commonutils.bo.EventReport;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.IdentifiedPersonView;
import com.pelnenor.commonutils.bo.NCheckResponse;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.RegisterEventData;
import com.pelnenor.commonutils.util.BitmapUtil;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.commonutils.util.location.NCheckLocation;
import com.pelnenor.ncheckcloud.logic.GroupPerson;
import com.pelnenor.ncheckcloud.logic.MultifaceSession;
import com.pelnenor.ncheckcloud.logic.communication.DataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Multi-face work in the background: identifies the faces of the session image and records the
 * events of the marked group persons. Results go to the callback on the main thread.
 */
public class IdentifyUtil {

    private static final String LOG_TAG = IdentifyUtil.class.getSimpleName();

    /**
     * A single thread runs identification and recording tasks one after another, so a task queued
     * behind another waits for it to finish.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The one listener for all results; setting it replaces the previous one, and while it is null
     * results are computed but not delivered.
     */
    private static IdentifyCallback callback;
    private static volatile boolean isIdentifying = false;
    private static volatile boolean isRecording = false;
    /**
     * Set by cancelIdentification and cleared by the next identifyImage; it is checked on the main
     * thread just before delivery.
     */
    private static volatile boolean identificationCancelled = false;

    public interface IdentifyCallback {
        void identifyCompleted(List<IdentifiedPersonView> identifiedPersons);

        void identifyProgress(int enhancedInd);

        void recordCompleted(Map<GroupPerson, NCheckResponse<EventReport>> responseStatusMap, int successCount);

        void recordProgress(int recordedCount);
    }

    public static void setCallback(IdentifyCallback identifyCallback) {
        callback = identifyCallback;
    }

    public static boolean isIdentifying() {
        return isIdentifying;
    }

    public static boolean isRecording() {
        return isRecording;
    }

    /**
     * The running request is not interrupted; its result is dropped.
     */
    public static void cancelIdentification() {
        identificationCancelled = true;
        // isIdentifying drops at once so the caller can start again, and the cancel flag makes the
        // pending main-thread post return without calling back.
        isIdentifying = false;
    }

    public static void identifyImage(byte[] image) {
        isIdentifying = true;
        identificationCancelled = false;
        executor.execute(() -> {
            NCheckResponse<List<IdentifiedPersonView>> response = DataService.identifyPersons(image);
            // A failed or empty response still completes, with no persons, so identifyCompleted
            // also runs on failure.
            List<IdentifiedPersonView> identifiedPersons = new ArrayList<>();
            if (response != null && response.getStatusCode() == NCheckResponseStatus.SUCCESS && response.getReturnValue() != null) {
                identifiedPersons = response.getReturnValue();
            } else {
                LoggerUtil.log(LOG_TAG, "Identification failed: " + (response != null ? response.getStatusCode() : null));
            }
            List<IdentifiedPersonView> result = identifiedPersons;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (identificationCancelled) {
                    return;
                }
                isIdentifying = false;
                if (callback != null) {
                    callback.identifyCompleted(result);
                }
            });
        });
    }

    /**
     * Records one event for each group person marked for recording whose event is not recorded
     * yet, with the person's face from the session image. Returns false when there is nothing to
     * record or a recording is already running.
     */
    public static boolean recordEvent(EventType eventType, NCheckLocation location, int compressQuality) {
        // Only one batch may run at a time: a call made while one is running is refused and
        // records nothing.
        if (isRecording) {
            return false;
        }
        List<GroupPerson> persons = new ArrayList<>();
        for (GroupPerson groupPerson : MultifaceSession.getGroupPersons()) {
            // Persons recorded earlier are skipped and failed ones stay marked, so calling again
            // after a partial failure retries only the failures.
            if (groupPerson.isMarkedForRecording() && !groupPerson.isEventRecorded()) {
                persons.add(groupPerson);
            }
        }
        if (persons.isEmpty()) {
            return false;
        }
        isRecording = true;
        // Read once before the background task starts, so every request in this batch carries the
        // same bypass comment.
        String bypassComment = MultifaceSession.getBypassComment();
        executor.execute(() -> {
            Map<GroupPerson, NCheckResponse<EventReport>> responseStatusMap = new LinkedHashMap<>();
            int successCount = 0;
            for (GroupPerson groupPerson : persons) {
                RegisterEventData request = new RegisterEventData();
                if (groupPerson.getIdentifiedImage() != null) {
                    EventIdData idData = new EventIdData();
                    idData.setPeripheral(DeviceSettings.getPeripheral(IdDataSubType.FACE));
                    idData.setIdDataSubType(IdDataSubType.FACE);
                    // Each person's face crop from the session image is compressed at the given
                    // quality and sent as FACE id data; a person without a crop is sent with an
                    // empty id data list and only the employee code.
                    idData.setRawData(BitmapUtil.toCompressedByteArray(groupPerson.getIdentifiedImage(), compressQuality));
                    request.setRegisterEventIdData(Collections.singletonList(idData));
                } else {
                    request.setRegisterEventIdData(new ArrayList<>());
                }
                request.setEmployeeCode(groupPerson.getPerson().getEmployeeCode());
                request.setBypass(bypassComment);
                // Without a location, latitude and longitude are sent as negative infinity and the
                // address as empty text.
                request.setLat(location != null ? location.getLatitude() : Double.NEGATIVE_INFINITY);
                request.setLon(location != null ? location.getLongitude() : Double.NEGATIVE_INFINITY);
                request.setAddress(location != null ? location.getAddress() : "");
                // This is the offset from UTC in seconds for the current instant, daylight saving
                // included: for UTC+2 the offset of 7,200,000 ms becomes 7200.
                request.setTimezone(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
                request.setTime(DateUtil.getYMDHMSSFormat().format(new Date()));
                request.setEventType(eventType);

                NCheckResponse<EventReport> response = DataService.registerEvent(request);
                if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                    // On success the person is flagged as recorded and unmarked, which keeps them
                    // out of later batches.
                    groupPerson.setEventRecorded(true);
                    groupPerson.setMarkedForRecording(false);
                    successCount++;
                }
                responseStatusMap.put(groupPerson, response);
                // Counts every person handled so far, failed or not: after the third request it is
                // 3 even if only one succeeded.
                int recordedCount = responseStatusMap.size();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) {
                        callback.recordProgress(recordedCount);
                    }
                });
            }
            int finalSuccessCount = successCount;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Cleared on the main thread right before recordCompleted, so a new batch started
                // from that callback is accepted.
                isRecording = false;
                if (callback != null) {
                    callback.recordCompleted(responseStatusMap, finalSuccessCount);
                }
            });
        });
        return true;
    }
}
