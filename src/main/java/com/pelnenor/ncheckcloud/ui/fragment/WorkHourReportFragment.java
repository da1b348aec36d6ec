/*
 * Shows worked hours for a date range as a horizontal bar chart with one bar per period.
 * onCreateView reads the dates and the grouping type from the fragment arguments and starts a
 * background task that asks DataService for the report. On success, onPostExecute turns the rows
 * into bar entries and axis labels through createChartData, which also configures the chart, and
 * then hands the data to the chart. A custom renderer keeps value labels inside the content area.
 * While the fragment is started, it listens on the default EventBus for events that open a
 * certificate trust dialog, and it allows only one such dialog at a time.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.HorizontalBarChartRenderer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.pelnenor.commonutils.bo.NCheckResponse;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.PageData;
import com.pelnenor.commonutils.bo.WorkHourGroupType;
import com.pelnenor.commonutils.util.AsyncTaskExecutorService;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.commonutils.util.EventPublisherEvent;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.commonutils.view.ReportView;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.ui.ReportActivity;
import com.pelnenor.registrationutils.util.TrustDialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WorkHourReportFragment extends Fragment {

  private static final String LOG_TAG = WorkHourReportFragment.class.getSimpleName();

  private String dateFrom;

  private String dateTo;

  private WorkHourGroupType workHourGroupType;

  private static final String SET_LABEL = "Work hours";

  private ProgressBar progressBar;

  private HorizontalBarChart chart;

  /**
   * True while no trust dialog from this fragment is open. The dialog callback sets it, and
   * onEvent reads it to refuse a second dialog.
   */
  private boolean certificateAcceptDialogClosed = true;

  public WorkHourReportFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_work_hour_report, container, false);
    chart = view.findViewById(R.id.fragment_horizontalbarchart_chart);
    progressBar = view.findViewById(R.id.loading);
    // The fragment must be created with an arguments bundle. Missing dates default to empty
    // strings.
    this.dateFrom = getArguments().getString(ReportActivity.DATE_FROM, "");
    this.dateTo = getArguments().getString(ReportActivity.DATE_TO, "");
    // Must be present: createChartData switches on this value, and a switch on a null enum throws.
    this.workHourGroupType = (WorkHourGroupType) getArguments().getSerializable(ReportActivity.WORK_HOUR_GROUP_TYPE);
    // The chart and progress bar fields must already be assigned, because the task's callbacks
    // write to them.
    new InitializeWorkHourReport(dateFrom, dateTo).execute();
    return view;
  }

  private void prepareChartData(BarData data) {
    data.setValueTextSize(12f);
    chart.setData(data);
    // invalidate forces a redraw so the new data is shown.
    chart.invalidate();
  }

  private void configureChartAppearance(final String[] xValues) {
    chart.getDescription().setEnabled(false);
    chart.setDrawValueAboveBar(false);
    // Replaces the default renderer so that value labels are clamped to the content area.
    BarChartCustomRenderer barChartRenderer = new BarChartCustomRenderer(chart, chart.getAnimator(), chart.getViewPortHandler());
    chart.setRenderer(barChartRenderer);
    XAxis xAxis = chart.getXAxis();
    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
    xAxis.setGranularityEnabled(true);
    // A granularity of 1 keeps axis labels at whole positions, matching the integer x of each bar
    // entry. The formatter below can then index xValues by position.
    xAxis.setGranularity(1f);
    xAxis.setDrawGridLines(false);
    xAxis.setLabelRotationAngle(-30);
    xAxis.setValueFormatter(new ValueFormatter() {
      @Override
      public String getFormattedValue(float value) {
        // The cast truncates toward zero. A value of 2.0 is bar index 2 from createChartData, so
        // it maps to xValues[2].
        return xValues[(int) value];
      }
    });
    YAxis rightAxis = chart.getAxisRight();
    // Both Y axes start at zero so that bars grow from the origin. Only the right axis shows
    // labels.
    rightAxis.setAxisMinimum(0);
    rightAxis.setDrawLabels(true);
    rightAxis.setEnabled(true);
    YAxis leftAxis = chart.getAxisLeft();
    leftAxis.setAxisMinimum(0);
    leftAxis.setDrawLabels(false);
    leftAxis.setEnabled(true);
  }

  private BarData createChartData(List<ReportView> workHours) {
    String[] xValues = new String[workHours.size()];
    ArrayList<String> keys = new ArrayList<>();
    List<BarEntry> values = new ArrayList<>();
    for (int i = 0; i < workHours.size(); i++) {
      // The label depends on the grouping. Daily uses the start date alone, while weekly and
      // monthly join the month-day start and end with a hyphen. Any other grouping leaves the
      // label null.
      switch (workHourGroupType) {
        case DAILY:xValues[i] = DateUtil.getYMDReportFormat().format(workHours.get(i).getPeriod_start()); break;
        case WEEKLY:xValues[i] = DateUtil.getMDReportFormat().format(workHours.get(i).getPeriod_start())+"-"+DateUtil.getMDReportFormat().format(workHours.get(i).getPeriod_end()); break;
        case MONTHLY:xValues[i] = DateUtil.getMDReportFormat().format(workHours.get(i).getPeriod_start())+"-"+DateUtil.getMDReportFormat().format(workHours.get(i).getPeriod_end()); break;
      }
      keys.add(String.valueOf(i));
      // The value is divided by 3600, so it is taken as seconds: 9000 gives 2.5 hours. Casting
      // before the division keeps the fraction.
      float workedHourToFloat = (float)workHours.get(i).getWorkHours()/3600;
      values.add(new BarEntry(i, workedHourToFloat));
    }
    // There is a single data set, and bar i pairs with label xValues[i].
    IBarDataSet set = new BarDataSet(values, SET_LABEL);
    set.setDrawValues(true);
    ArrayList<IBarDataSet> dataSetList = new ArrayList<>();
    dataSetList.add(set);
    BarData data = new BarData(dataSetList);
    data.setValueFormatter(new ValueFormatter() {
      @Override
      public String getFormattedValue(float value) {
        // Zero or negative values get no label text.
        if (value > 0) {
          // Rounds the hours to whole minutes: 2.5 becomes "2h 30mins", 8.3333 "8h 20mins" and
          // 2.0 "2h".
          int minutes = Math.round(value * 60);
          int intValue = minutes / 60;
          int decimal = minutes % 60;
          if (decimal == 0) {
            return intValue + "h";
          }
          return intValue + "h " + decimal + "mins";
        }
        return "";
      }
    });
    configureChartAppearance(xValues);
    return data;
  }

  /**
   * The task takes no input and reports Integer progress. Its result is the paged report response,
   * and the date range is fixed in the constructor.
   */
  private class InitializeWorkHourReport extends AsyncTaskExecutorService<Void, Integer, NCheckResponse<PageData<ReportView>>> {

    private static final int PERSON = 1;

    private String from;

    private String to;

    public InitializeWorkHourReport(String from, String to) {
      this.from = from;
      this.to = to;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected NCheckResponse<PageData<ReportView>> doInBackground(Void parameters) {
      // The grouping type is read from the enclosing fragment when the task runs.
      return DataService.getWorkedHourReport(this.from, this.to, workHourGroupType, -1 , -1, -1);
    }

    @Override
    protected void onPostExecute(NCheckResponse<PageData<ReportView>> result) {
      // Any status other than success shows an error toast. A success with a null return value
      // leaves the chart unchanged. The progress bar is hidden in every case.
      if (result.getStatusCode() == NCheckResponseStatus.SUCCESS) {
        if (result.getReturnValue() != null) {
          // An empty list yields a data set with no entries and an empty label array.
          List<ReportView> data = result.getReturnValue().getData();
          BarData chartData = createChartData(data);
          prepareChartData(chartData);
        }
      } else {
        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.chart_unidentified_error, getActivity());
      }
      progressBar.setVisibility(View.GONE);
    }
  }

  public class BarChartCustomRenderer extends HorizontalBarChartRenderer {
    public BarChartCustomRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
      super(chart, animator, viewPortHandler);
    }
    @Override
    public void drawValue(Canvas c, String valueText, float x, float y, int color) {
      mValuePaint.setColor(color);
      Utils.calcTextWidth(mValuePaint, valueText);
      // Keeps the value label from being drawn left of the content area
      c.drawText(valueText, mViewPortHandler.getContentRect().left > x ? mViewPortHandler.getContentRect().left : x, y, mValuePaint);
    }
  }

  /**
   * POSTING runs this handler on whichever thread posted the event.
   */
  @Subscribe(threadMode = ThreadMode.POSTING)
  public void onEvent(EventPublisherEvent eventPublisherEvent) {
    // A dialog is opened only when none is open. The callback lets TrustDialogUtil update the
    // flag.
    if (certificateAcceptDialogClosed) {
      TrustDialogUtil.trustSSLCertificate(getActivity(), eventPublisherEvent, (value) -> certificateAcceptDialogClosed = value, getChildFragmentManager());
    } else {
      // A second event that arrives while a dialog is open is answered as refused instead of
      // opening another dialog.
      eventPublisherEvent.setSSLTrustDialogState(EventPublisherEvent.TrustDialogState.NEGATIVE);
      LoggerUtil.log(LOG_TAG, "onEvent SSLTrustDialog is already open.");
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The fragment registers in onStart and unregisters in onStop, so events arrive only while it
    // is started. These two calls must stay paired.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

}
