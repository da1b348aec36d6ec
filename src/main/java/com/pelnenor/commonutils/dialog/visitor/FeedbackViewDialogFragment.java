/*
 * Shows a bottom-anchored result dialog for a visitor's check-in or check-out event, filled from
 * the event report held in TempEventStore. onCreateView inflates the layout, binds the views and
 * reads the shared report, and onViewCreated then fills in the name, times, location, photo and
 * button visibility from it. onStart arms an automatic dismiss after a configured number of
 * seconds and onStop cancels it. Each dismissal ends by asking the listener to capture the next
 * event. The appointment and cancel buttons close the dialog before handing off to their
 * listeners.
 */
package com.pelnenor.commonutils.dialog.visitor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenor.commonutils.R;
import com.pelnenor.commonutils.bo.EventReport;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.commonutils.bo.PhysicalLocation;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.dialog.BaseFeedbackViewFragment;
import com.pelnenor.commonutils.store.TempEventStore;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.BitmapUtil;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.ncheckcloud.logic.CacheStorage;

import java.util.Date;

public class FeedbackViewDialogFragment extends BaseFeedbackViewFragment {

    private static final String LOG_TAG = FeedbackViewDialogFragment.class.getSimpleName();

    public static final String DIALOG_TAG = LOG_TAG + "_dialog";

    private Button btnCancelEvent;
    private Button btnVisitorAppointment;
    private Button btnVisitorPass;
    private EventReport eventReport;
    private ImageView imagePerson;
    private TextView txtBye;
    private TextView txtLocation;
    private TextView txtName;
    private TextView txtScheduleName;
    private TextView txtTime;
    private TextView txtVisitEnd;
    private TextView txtVisitStart;
    private TextView txtWelcome;
    private View viewVisitorPass;
    /**
     * Recomputed in onViewCreated: it is true only when the report has no visitor pass yet and the
     * app runs as attendant, and it decides whether the appointment and cancel buttons appear.
     */
    private boolean showVisitorPass = false;

    /**
     * Formats both dates with the same DateUtil report formatter and parses them back, so only the
     * fields that format keeps are compared; it returns true when the first is on or after the
     * second. For an appointment from 22:00 to 01:00 the next day, the start compares earlier,
     * which gives false and the next-day end text. A parse failure is logged and counts as true.
     */
    private boolean isSameDate(Date date1, Date date2) {
        String time1 = DateUtil.getYMDReportFormat().format(date1);
        String time2 = DateUtil.getYMDReportFormat().format(date2);
        try {
            Date start = DateUtil.getYMDReportFormat().parse(time1);
            Date end = DateUtil.getYMDReportFormat().parse(time2);
            return start.compareTo(end) >= 0;
        } catch (Exception e) {
            LoggerUtil.log(LOG_TAG, "isSameDate", e);
            return true;
        }
    }

    /**
     * Sets the untitled dialog style on the new instance before it is shown, since setStyle only
     * takes effect if called before the dialog is created.
     */
    public static FeedbackViewDialogFragment newInstance() {
        FeedbackViewDialogFragment f = new FeedbackViewDialogFragment();
        f.setStyle(STYLE_NO_TITLE, R.style.dialog_no_title);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is available here because onCreateDialog has already run; the window is
        // pinned to the bottom of the screen.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);

        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        txtBye = rootView.findViewById(R.id.text_goodbye);
        txtWelcome = rootView.findViewById(R.id.text_welcome);
        txtName = rootView.findViewById(R.id.text_name);
        txtTime = rootView.findViewById(R.id.text_event_time);
        txtScheduleName = rootView.findViewById(R.id.text_schedule_name);
        txtLocation = rootView.findViewById(R.id.text_location);
        imagePerson = rootView.findViewById(R.id.image_person);
        txtVisitStart = rootView.findViewById(R.id.text_visit_start);
        txtVisitEnd = rootView.findViewById(R.id.text_visit_end);
        viewVisitorPass = rootView.findViewById(R.id.view_visitor_pass);
        btnVisitorAppointment = rootView.findViewById(R.id.btn_visitor_appointment);
        btnCancelEvent = rootView.findViewById(R.id.btn_cancel_event);

        // Reads the report from a static store at view creation, so the store must be filled
        // before the dialog is shown; onViewCreated relies on it.
        eventReport = TempEventStore.eventReport;

        // dismiss() also leads to onDismiss, so the capture-next listener runs as well as the
        // appointment listener.
        btnVisitorAppointment.setOnClickListener(view -> {
            dismiss();
            if (listenerOpenAppointment != null) {
                listenerOpenAppointment.openAppointment();
            }
        });

        btnCancelEvent.setOnClickListener(view -> {
            dismiss();
            if (listenerCancelEvent != null) {
                listenerCancelEvent.cancelEvent();
            }
        });
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for any kind of close (a button, the timeout or the user), so when a listener is
        // set the next capture starts once the dialog goes away.
        if (listenerCaptureNext != null) {
            listenerCaptureNext.captureNext();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new runnable is made on each start and kept in the inherited field, so that onStop can
        // remove exactly this callback.
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                FeedbackViewDialogFragment.this.dismiss();
            }
        };
        // The setting is in seconds, so 5 gives 5000 ms. Zero or a negative value leaves the
        // dialog open until something else closes it, and a non-numeric value makes parseInt throw
        // NumberFormatException.
        int resultDialogTimeout = Integer.parseInt(DeviceSettings.getDeviceSetting(SettingsKey.RESULT_DIALOG_TIMEOUT)) * 1000;
        if (resultDialogTimeout > 0) {
            handler.postDelayed(dismissRunnable, resultDialogTimeout);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a pending timed dismiss so it cannot fire after the fragment stops; clearing the
        // field lets the next onStart set up a fresh one.
        if (dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
        }
        dismissRunnable = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showVisitorPass = eventReport.getVisitorPass() == null && AppSettings.isAttendant(getActivity());
        // Assumes the report carries an appointment with a roster item and a roster; the schedule
        // name comes from that roster.
        txtScheduleName.setText(eventReport.getVisitAppointment().getAttendantRosterItem().getRoster().getRosterName());

        PhysicalLocation location = eventReport.getVisitAppointment().getAttendantRosterItem().getJobLocation();

        // Without a job location, the customer's company name from the device record is shown
        // instead.
        if (location != null) {
            txtLocation.setText(location.getName());
        } else {
            txtLocation.setText(DeviceSettings.getDevice(versionName).getCustomer().getCompany());
        }

        // Both times use the hour-minute format. The end label switches to the next-day wording
        // when isSameDate finds the start's day earlier than the end's.
        String appointmentStart = DateUtil.getHMFormat().format(eventReport.getVisitAppointment().getAppointmentStart());
        String appointmentEnd = DateUtil.getHMFormat().format(eventReport.getVisitAppointment().getAppointmentEnd());
        txtVisitStart.setText(getString(R.string.visit_start_time, appointmentStart));
        if (isSameDate(eventReport.getVisitAppointment().getAppointmentStart(), eventReport.getVisitAppointment().getAppointmentEnd())) {
            txtVisitEnd.setText(getString(R.string.visit_end_time, appointmentEnd));
        } else {
            txtVisitEnd.setText(getString(R.string.visit_end_time_next_day, appointmentEnd));
        }

        // visitor person
        Person person = null;
        Date eventTimeLocal = null;
        EventType type = null;
        // An identified event log takes precedence over the unidentified view. For the latter, the
        // local time is derived by combining its event time with its timezone through
        // DateUtil.addTime.
        if (eventReport.getEventLog() != null) {
            person = eventReport.getEventLog().getPerson();
            type = eventReport.getEventLog().getEventType();
            eventTimeLocal = eventReport.getEventLog().getEventTimeLocal();
        } else if (eventReport.getUnidentifiedEventlogView() != null) {
            person = eventReport.getUnidentifiedEventlogView().getPerson();
            eventReport.getUnidentifiedEventlogView().getErrorEventType();
            eventTimeLocal = DateUtil.addTime(eventReport.getUnidentifiedEventlogView().getEventTime(), eventReport.getUnidentifiedEventlogView().getEventTimezone());
        }
        if (showVisitorPass) {
            btnVisitorAppointment.setVisibility(View.VISIBLE);
            // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
            // different value hides the cancel button.
            boolean showCancelEvent = Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ALLOW_CANCEL_EVENT));
            btnCancelEvent.setVisibility(showCancelEvent ? View.VISIBLE : View.GONE);
        } else {
            btnVisitorAppointment.setVisibility(View.GONE);
            btnCancelEvent.setVisibility(View.GONE);
        }

        // Expects a person from one of the two event sources above.
        txtName.setText(getString(R.string.full_name_string, person.getFirstName(), person.getLastName()));

        // The photo is looked up in the cache by the person's system id; with no cached bytes, the
        // image view keeps whatever the layout set.
        byte[] imageBytes = CacheStorage.getImage(person.getSystemId());
        if (imageBytes != null) {
            imagePerson.setImageBitmap(BitmapUtil.toBitmap(imageBytes));
        }

        // Check-in shows the welcome text with a green time and check-out shows the goodbye text
        // with a red time. Any other type, including null when no event log supplied one, hides
        // both texts and keeps the time green.
        if (type == EventType.CHECKIN) {
            txtWelcome.setVisibility(View.VISIBLE);
            txtBye.setVisibility(View.GONE);
            txtTime.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        } else if (type == EventType.CHECKOUT) {
            txtBye.setVisibility(View.VISIBLE);
            txtWelcome.setVisibility(View.GONE);
            txtTime.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        } else {
            txtBye.setVisibility(View.GONE);
            txtWelcome.setVisibility(View.GONE);
            txtTime.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        }
        // The event time is shown with seconds, and hidden entirely when neither source gave a
        // local time.
        if (eventTimeLocal != null) {
            txtTime.setVisibility(View.VISIBLE);
            String time = DateUtil.getHMSFormat().format(eventTimeLocal);
            txtTime.setText(time);
        } else {
            txtTime.setVisibility(View.GONE);
        }
    }
}
