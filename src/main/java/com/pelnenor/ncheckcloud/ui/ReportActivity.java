/*
 * Shows a work-hour report for the person held by DeviceSettings over a chosen date range and
 * grouping, and hosts the report itself in a WorkHourReportFragment. onCreate wires the views,
 * sets a default range from the first of the current month to today with daily grouping, fills the
 * profile header and loads the first report. Picking a date only updates the stored range and its
 * text. The report is rebuilt by initializeReport when refresh is pressed or the grouping radio
 * changes.
 */
package com.pelnenor.ncheckcloud.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelnenor.commonutils.bo.WorkHourGroupType;
import com.pelnenor.commonutils.util.BitmapUtil;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.ui.fragment.WorkHourReportFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;

/**
 * Work Hour Report Activity
 * 
 * @see {@link AbstractNCheckActivity}
 */

public class ReportActivity extends AbstractNCheckActivity {

	private static final String LOG_TAG = ReportActivity.class.getSimpleName();

	public static final String PERSON_ID = "PERSON_ID";
	public static final String DATE_FROM = "DATE_FROM";
	public static final String DATE_TO = "DATE_TO";
	public static final String WORK_HOUR_GROUP_TYPE = "WORK_HOUR_GROUP_TYPE";

	private ProgressBar loadingDetails;
	private TextView txtName;
	private TextView txtName2;
	private TextView txtEmpCode;
	private TextView txtEmail;
	private CircleImageView imageView;
	private TextView txtDateFrom;
	private TextView txtDateTo;
	private Button btnRefresh;
	private View viewTransparent;
	private RadioGroup radioSum;

	/**
	 * Both calendars start at the current instant, including time of day; onCreate moves
	 * mCalendarFrom to the first of the month, and their millisecond values bound the two date
	 * pickers.
	 */
	private Calendar mCalendarFrom = Calendar.getInstance();
	private Calendar mCalendarTo = Calendar.getInstance();
	/**
	 * Formatted copies of the range passed to the fragment; they change as soon as a date is
	 * picked, but the shown report changes only on the next reload.
	 */
	private String dateFrom;
	private String dateTo;
	private WorkHourGroupType workHourGroupType;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.reports));
		loadingDetails = findViewById(R.id.loading_details);
		txtName = findViewById(R.id.txtName);
		txtName2 = findViewById(R.id.txt_name_short);
		txtEmpCode = findViewById(R.id.txtEmpCode);
		txtEmail = findViewById(R.id.txtEmail);
		imageView = findViewById(R.id.itemPersonImage);
		btnRefresh = findViewById(R.id.btn_refresh);
		viewTransparent = findViewById(R.id.view_transparent);
		radioSum = findViewById(R.id.radio_group_sum);
		ImageButton fromDate = findViewById(R.id.btn_from_date);
		ImageButton toDate = findViewById(R.id.btn_to_date);
		ImageButton btntoggle = findViewById(R.id.btn_toggle);
		ImageButton btnHide = findViewById(R.id.btn_hide);
		View reportPersonAll = findViewById(R.id.report_person_all);
		View reportPersonShort = findViewById(R.id.report_person_short);
		reportPersonAll.setVisibility(View.GONE);
		reportPersonShort.setVisibility(View.VISIBLE);
		txtDateFrom = findViewById(R.id.txt_from_date);
		txtDateTo = findViewById(R.id.txt_to_date);

		workHourGroupType = WorkHourGroupType.DAILY;
		// The overlay stays hidden until a date is picked, and every reload hides it again, so it
		// is visible only while a picked range has not yet been loaded.
		viewTransparent.setVisibility(View.GONE);
		// Moves the start to day one of the current month but keeps the time; for example, opened
		// on the 17th at 10:00, the default range runs from the 1st at 10:00 to the 17th at 10:00.
		mCalendarFrom.set(Calendar.DAY_OF_MONTH, mCalendarFrom.getActualMinimum(Calendar.DAY_OF_MONTH));

		fromDate.setOnClickListener(v -> {
			int year = mCalendarFrom.get(Calendar.YEAR);
			int month = mCalendarFrom.get(Calendar.MONTH);
			int date = mCalendarFrom.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year1, monthOfYear, dayOfMonth) -> {
				mCalendarFrom.set(Calendar.YEAR, year1);
				mCalendarFrom.set(Calendar.MONTH, monthOfYear);
				mCalendarFrom.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				dateFrom = DateUtil.getYMDFormat().format(mCalendarFrom.getTime());
				txtDateFrom.setText(dateFrom);
				viewTransparent.setVisibility(View.VISIBLE);
			}, year, month, date);
			datePickerDialog.setTitle(getString(R.string.select_date));
			// The start cannot be picked later than the current end, so the range cannot invert
			// from this side.
			datePickerDialog.getDatePicker().setMaxDate(mCalendarTo.getTimeInMillis());
			datePickerDialog.show();
		});

		toDate.setOnClickListener(v -> {

			int year = mCalendarTo.get(Calendar.YEAR);
			int month = mCalendarTo.get(Calendar.MONTH);
			int date = mCalendarTo.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year12, monthOfYear, dayOfMonth) -> {
				mCalendarTo.set(Calendar.YEAR, year12);
				mCalendarTo.set(Calendar.MONTH, monthOfYear);
				mCalendarTo.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				dateTo = DateUtil.getYMDFormat().format(mCalendarTo.getTime());
				txtDateTo.setText(dateTo);
				viewTransparent.setVisibility(View.VISIBLE);
			}, year, month, date);

			datePickerDialog.setTitle(getString(R.string.select_date));
			// The end is limited to lie between the current start and now, so it can neither
			// precede the start nor fall in the future.
			datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
			datePickerDialog.getDatePicker().setMinDate(mCalendarFrom.getTimeInMillis());
			datePickerDialog.show();
		});

		// handle icons
		btntoggle.setOnClickListener(v -> {
			reportPersonAll.setVisibility(View.VISIBLE);
			reportPersonShort.setVisibility(View.GONE);
		});
		btnHide.setOnClickListener(v -> {
			reportPersonAll.setVisibility(View.GONE);
			reportPersonShort.setVisibility(View.VISIBLE);
		});
		// Reloads with whatever range the pickers last stored; with no pick it reuses the defaults
		// formatted at the end of onCreate.
		btnRefresh.setOnClickListener(v -> {
			viewTransparent.setVisibility(View.GONE);
			initializeReport(dateFrom, dateTo, workHourGroupType);
		});

		radioSum.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				// An id that matches none of the three buttons keeps the previous grouping but
				// still reloads the report.
				switch (checkedId) {
				case R.id.radioDaily:
					workHourGroupType = WorkHourGroupType.DAILY;
					break;
				case R.id.radioMonthly:
					workHourGroupType = WorkHourGroupType.MONTHLY;
					break;
				case R.id.radioWeekyly:
					workHourGroupType = WorkHourGroupType.WEEKLY;
					break;
				default:
					break;
				}
				viewTransparent.setVisibility(View.GONE);
				initializeReport(dateFrom, dateTo, workHourGroupType);
			}
		});

		// The picture is decoded only when a thumbnail exists; otherwise the layout's own image
		// stays.
		txtName.setText(getString(R.string.full_name_string, DeviceSettings.getPerson().getFirstName(), DeviceSettings.getPerson().getLastName()));
		txtName2.setText(getString(R.string.full_name_string, DeviceSettings.getPerson().getFirstName(), DeviceSettings.getPerson().getLastName()));
		txtEmpCode.setText("(" + DeviceSettings.getPerson().getEmployeeCode() + ")");
		txtEmail.setText(DeviceSettings.getPerson().getEmail());
		if (DeviceSettings.getThumbnail() != null) {
			imageView.setImageBitmap(BitmapUtil.toBitmap(DeviceSettings.getThumbnail()));
		}
		// The range strings are set before the first load so the fragment and both text views
		// start from the same default range.
		dateFrom = DateUtil.getYMDFormat().format(mCalendarFrom.getTime());
		dateTo = DateUtil.getYMDFormat().format(mCalendarTo.getTime());
		txtDateFrom.setText(dateFrom);
		txtDateTo.setText(dateTo);
		initializeReport(dateFrom, dateTo, workHourGroupType);
	}

	/**
	 * Builds a new fragment on every call and replaces whatever sits in the placeholder, so one
	 * report is hosted at a time. The grouping enum is stored as a Serializable. commit only
	 * schedules the transaction, so it does not run at once.
	 */
	private void initializeReport(String dateFrom, String dateTo, WorkHourGroupType workHourGrpType) {
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Fragment reportFrag = new WorkHourReportFragment();

		Bundle args = new Bundle();
		args.putString(DATE_FROM, dateFrom);
		args.putString(DATE_TO, dateTo);
		args.putSerializable(WORK_HOUR_GROUP_TYPE, workHourGrpType);
		reportFrag.setArguments(args);
		fragmentTransaction.replace(R.id.fragment_placeholder, reportFrag);
		fragmentTransaction.commit();
	}
}
