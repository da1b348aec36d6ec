/*
 * Shows the outcome of one attendance event held in TempEventStore.eventReport and lets the user
 * act on it. onCreateView fills the name, photo, greeting, time and hours from that shared report
 * and wires two buttons. Cancel hands off to the base class's listenerCancelEvent. Enroll starts
 * an EnrollTask that sends the server's unidentified event id to DataService and closes the dialog
 * with a toast. onStart arms the base class's delayed dismiss, so the result closes itself unless
 * the timeout setting is zero or less.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenor.commonutils.bo.AuthenticationError;
import com.pelnenor.commonutils.bo.EventReport;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.NCheckResponse;
import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.dialog.BaseFeedbackViewFragment;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.store.TempEventStore;
import com.pelnenor.commonutils.util.AsyncTaskExecutorService;
import com.pelnenor.commonutils.util.BitmapUtil;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.CacheStorage;
import com.pelnenor.ncheckcloud.logic.communication.DataService;

/**
 * Result of an attendance event, read from TempEventStore.eventReport: the person, the event type,
 * the time and the hours worked today. Offers to cancel the event (ALLOW_CANCEL_EVENT) and, when
 * the server kept the capture as an unidentified event, to enrol it as the person's biometric
 * (ENABLE_SELF_ENROLLMENT).
 */
public class SelfEnrollFragment extends BaseFeedbackViewFragment {

    /**
     * Read from the store once, in onCreateView; a later reassignment of
     * TempEventStore.eventReport does not change this screen.
     */
    private EventReport eventReport;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_self_enroll, container, false);
        TextView txtWelcome = rootView.findViewById(R.id.text_welcome);
        TextView txtBye = rootView.findViewById(R.id.text_goodbye);
        TextView txtName = rootView.findViewById(R.id.text_name);
        TextView txtTime = rootView.findViewById(R.id.text_event_time);
        TextView txtWorkHours = rootView.findViewById(R.id.text_work_hours);
        ImageView imagePerson = rootView.findViewById(R.id.image_person);
        Button btnCancelEvent = rootView.findViewById(R.id.btn_cancel_event);
        Button btnEnroll = rootView.findViewById(R.id.btn_enroll);

        // The report must be in the store before this view is created, because the event log and
        // its person are used without null checks.
        eventReport = TempEventStore.eventReport;
        Person person = eventReport.getEventLog().getPerson();
        EventType type = eventReport.getEventLog().getEventType();

        txtName.setText(getString(R.string.full_name_string, person.getFirstName(), person.getLastName()));
        // The cached image is looked up only when the person has a system id, and it wins over the
        // thumbnail sent with the event; with neither, the image view keeps its layout default.
        byte[] imageBytes = person.getSystemId() != null ? CacheStorage.getImage(person.getSystemId()) : null;
        if (imageBytes == null) {
            imageBytes = person.getThumbnail();
        }
        if (imageBytes != null) {
            imagePerson.setImageBitmap(BitmapUtil.toBitmap(imageBytes));
        }
        // At most one greeting shows: welcome for check-in, goodbye for check-out, and neither for
        // any other event type.
        txtWelcome.setVisibility(type == EventType.CHECKIN ? View.VISIBLE : View.GONE);
        txtBye.setVisibility(type == EventType.CHECKOUT ? View.VISIBLE : View.GONE);
        if (eventReport.getEventLog().getEventTimeLocal() != null) {
            txtTime.setText(DateUtil.getHMSFormat().format(eventReport.getEventLog().getEventTimeLocal()));
        }
        // Without a work-hour summary the line is hidden rather than left blank.
        if (eventReport.getWorkHourSummary() != null) {
            txtWorkHours.setText(getString(R.string.worked_hours_today, DateUtil.getFormattedTime(eventReport.getWorkHourSummary().getWorkedSecondsOfTheDay())));
        } else {
            txtWorkHours.setVisibility(View.GONE);
        }

        // Boolean.parseBoolean is true only for the text "true" in any letter case, so a missing
        // or malformed setting hides the button.
        btnCancelEvent.setVisibility(Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ALLOW_CANCEL_EVENT)) ? View.VISIBLE : View.GONE);
        btnCancelEvent.setOnClickListener(view -> {
            if (listenerCancelEvent != null) {
                listenerCancelEvent.cancelEvent();
            }
        });

        // The enroll button needs both a positive unidentified event id and self-enrollment
        // switched on; an id of 0 or less hides it whatever the setting.
        long unidentifiedEventId = eventReport.getErrorEventId();
        btnEnroll.setVisibility(unidentifiedEventId > 0 && Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ENABLE_SELF_ENROLLMENT)) ? View.VISIBLE : View.GONE);
        btnEnroll.setOnClickListener(view -> {
            // Disabled at once so repeated taps cannot start a second enrollment for the same
            // event; it is never re-enabled because the task always ends by dismissing.
            btnEnroll.setEnabled(false);
            new EnrollTask(unidentifiedEventId).execute();
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The setting is in seconds; 0 or less keeps the dialog open until closed.
        int resultDialogTimeout = Integer.parseInt(DeviceSettings.getDeviceSetting(SettingsKey.RESULT_DIALOG_TIMEOUT)) * 1000;
        // For a setting of 5 the base class's dismissRunnable is posted to run 5000 ms after the
        // dialog starts.
        if (resultDialogTimeout > 0) {
            handler.postDelayed(dismissRunnable, resultDialogTimeout);
        }
    }

    private class EnrollTask extends AsyncTaskExecutorService<Void, Void, NCheckResponse<AuthenticationError>> {
        private final long unidentifiedEventId;

        EnrollTask(long unidentifiedEventId) {
            this.unidentifiedEventId = unidentifiedEventId;
        }

        @Override
        protected NCheckResponse<AuthenticationError> doInBackground(Void v) {
            return DataService.enrollBiometricFromUnidentified(unidentifiedEventId);
        }

        @Override
        protected void onPostExecute(NCheckResponse<AuthenticationError> ret) {
            // If the fragment was detached while the request ran, there is no activity for the
            // toast, so the result is dropped and dismiss is not called.
            if (getActivity() == null) {
                return;
            }
            // Success needs both a SUCCESS status and an OK return value. Extraction and duplicate
            // errors are matched on the return value alone, and a null response or any other
            // combination gets the generic failure message.
            if (ret != null && ret.getStatusCode() == NCheckResponseStatus.SUCCESS && ret.getReturnValue() == AuthenticationError.OK) {
                EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.enroll_success, getActivity());
            } else if (ret != null && ret.getReturnValue() == AuthenticationError.EXTRACTION_ERROR) {
                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.extraction_failed, getActivity());
            } else if (ret != null && ret.getReturnValue() == AuthenticationError.DUPLICATE_FOUND) {
                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.duplicate_record, getActivity());
            } else {
                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.failed_to_enroll, getActivity());
            }
            dismiss();
        }
    }
}
