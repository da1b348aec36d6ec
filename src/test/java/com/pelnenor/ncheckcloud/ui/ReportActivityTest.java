/*
 * Exercises ReportActivity's worked-hours chart against a local CloudServer on which
 * PersonalCloud.event records check-ins and check-outs. The first test records one working day
 * today and checks the default date range, the daily bars, the value and axis labels, the switch
 * to the monthly view and the lower limit of the to-date picker. The second stops the server after
 * registration, so the report call fails and the screen's error toast is awaited instead. As in
 * the other screen tests, tearDown destroys the screen and stops the server.
 */
package com.pelnenor.ncheckcloud.ui;

import static com.pelnenor.ncheckcloud.ui.PersonalCloud.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.ncheckcloud.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PersonalCloud cloud;
    private ActivityController<ReportActivity> controller;

    @After
    public void tearDown() {
        // a started screen stays subscribed to the trust-dialog events of later tests until destroyed
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (cloud != null) {
            cloud.server.stop();
        }
    }

    private static BarData chartData(ReportActivity activity) {
        return ((HorizontalBarChart) activity.findViewById(R.id.fragment_horizontalbarchart_chart)).getData();
    }

    @Test
    public void chartsTheWorkedHoursOfEachDayThenOfTheMonth() throws Exception {
        // register() returns the same PersonalCloud, so creation and registration chain into one
        // assignment.
        cloud = new PersonalCloud().register(context);
        // today is the same formatted date the screen's date fields are compared with below.
        String today = DateUtil.getYMDFormat().format(new Date());
        // The first event is a check-in and the second a check-out, giving 500 worked minutes
        // today.
        cloud.event(today + " 08:00:00");
        cloud.event(today + " 16:20:00");
        // The day of the month is both the expected bar count and, minus one, today's bar index;
        // on day 15, for example, there are 15 bars and today's is at index 14.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        ReportActivity activity = (controller = Robolectric.buildActivity(ReportActivity.class)).setup().get();
        // The first eight characters of today (year, month and separators) plus "01" give the
        // first of the month, the default from-date.
        assertEquals(today.substring(0, 8) + "01", ((TextView) activity.findViewById(R.id.txt_from_date)).getText().toString());
        assertEquals(today, ((TextView) activity.findViewById(R.id.txt_to_date)).getText().toString());
        // Chart data stays null until the report call has answered.
        waitFor(() -> chartData(activity) != null);

        IBarDataSet daily = chartData(activity).getDataSets().get(0);
        // One entry per day from the first of the month up to today.
        assertEquals(day, daily.getEntryCount());
        // 08:00 to 16:20 is 500 minutes, and 500 / 60 = 25/3 ≈ 8.333 hours, compared with a
        // tolerance of 0.001.
        assertEquals(25f / 3, daily.getEntryForIndex(day - 1).getY(), 0.001f);
        // The value formatter turns fractional hours back into hours and minutes: 25/3 h is 8 h
        // and 1/3 h, i.e. 20 minutes.
        assertEquals("8h 20mins", chartData(activity).getValueFormatter().getFormattedValue(daily.getEntryForIndex(day - 1).getY()));
        HorizontalBarChart chart = activity.findViewById(R.id.fragment_horizontalbarchart_chart);
        // The x-axis label at today's index is today's date without its first two characters.
        assertEquals(today.substring(2), chart.getXAxis().getValueFormatter().getFormattedValue(day - 1));

        activity.findViewById(R.id.radioMonthly).performClick();
        // The old daily data is still non-null while the monthly report loads, so the wait also
        // requires the single monthly entry.
        waitFor(() -> chartData(activity) != null && chartData(activity).getDataSets().get(0).getEntryCount() == 1);
        // The month's only bar equals the single worked day's 25/3 hours.
        assertEquals(25f / 3, chartData(activity).getDataSets().get(0).getEntryForIndex(0).getY(), 0.001f);

        activity.findViewById(R.id.btn_to_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's minimum is the from-date, within one day in milliseconds, so a time-of-day
        // difference from the parsed midnight does not fail it.
        assertEquals(DateUtil.getYMDFormat().parse(today.substring(0, 8) + "01").getTime(),
                picker.getDatePicker().getMinDate(), 24 * 3600_000L);
    }

    @Test
    public void aFailedReportCallShowsTheErrorToast() throws Exception {
        cloud = new PersonalCloud().register(context);
        // The server is stopped after registration, so DataService is already initialized but the
        // report request cannot be answered.
        cloud.server.stop();

        (controller = Robolectric.buildActivity(ReportActivity.class)).setup();
        // Waits until the latest toast carries the chart's error string.
        waitFor(() -> context.getString(R.string.chart_unidentified_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
