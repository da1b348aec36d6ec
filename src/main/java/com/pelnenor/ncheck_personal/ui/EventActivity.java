/*
 * Shows the user's check-in and check-out event log for a chosen start date and reloads it when
 * that date changes. onCreate binds the views and a RecyclerView adapter over the shared events
 * list, and the date button opens a picker. onStart and every picked date launch a
 * FetchEventsTask. That task clears the list, asks UserServiceClient for logs from the calendar
 * date, then either refills the list or shows an error toast. The calendar field is the one date
 * both the picker and the fetch read, so a picked date survives later onStart reloads.
 */
package com.pelnenor.ncheck_personal.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.commonutils.util.AsyncTaskExecutorService;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.ncheck_personal.dataService.bo.EventLogReturnValue;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.ui.AbstractNCheckActivity;
import com.pelnenor.registrationutils.version4.network.util.ErrorCode;
import com.pelnenor.registrationutils.version4.network.util.NCheckAPIException;
import ncheck.user.UserServiceClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventActivity extends AbstractNCheckActivity {
	
	private static final String LOG_TAG = EventActivity.class.getSimpleName();
	private UserServiceClient apiClient;
	private RecyclerView eventList;
	private ProgressBar loadingProgress;
	/**
	 * Shared between the adapter and FetchEventsTask; the task clears and refills this same
	 * instance, so adapters created over it read whatever the last fetch put in.
	 */
	private List events = new ArrayList();
	/**
	 * Starts at the current date and time and is changed only by the date picker, so it holds the
	 * start date for every fetch.
	 */
	private Calendar calendar = Calendar.getInstance();
	private TextView fromDateText;
	private TextView noEventText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		events.clear();
		setContentView(R.layout.activity_event_personal);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.events));
		loadingProgress = findViewById(R.id.loading_details);
		eventList = findViewById(R.id.list);
		noEventText = findViewById(R.id.textNoEvent);
		noEventText.setVisibility(View.GONE);
		ImageButton fromDatePickerButton = findViewById(R.id.btn_from_date);
		fromDateText = findViewById(R.id.txt_from_date);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		eventList.setLayoutManager(layoutManager);
		eventList.setAdapter(new EventLogAdapter(events));
		fromDatePickerButton.setOnClickListener(view -> {
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				// DatePickerDialog months are zero-based like Calendar.MONTH, so the values pass
				// through unchanged in both directions.
				DatePickerDialog fromDatePickerDialog = new DatePickerDialog(EventActivity.this, (datePicker, selectedYear, selectedMonth, selectedDay) -> {
						// set(year, month, day) leaves the time-of-day fields as they were, so the
						// fetch still carries the hour and minute from when the calendar was
						// created.
						calendar.set(selectedYear, selectedMonth, selectedDay);
						fromDateText.setText(DateUtil.getYMDFormat().format(calendar.getTime()));
						new FetchEventsTask().execute();
					}, year, month, day);
				fromDatePickerDialog.setTitle(getString(R.string.select_date));
				fromDatePickerDialog.show();
			});
	}

	@Override
	protected void onStart() {
		super.onStart();
		fromDateText.setText(DateUtil.getYMDFormat().format(calendar.getTime()));
		// String concatenation turns a null ANDROID_ID into the text "null" rather than a null
		// reference.
		String deviceGuid = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		apiClient = new UserServiceClient(EventActivity.this, deviceGuid);
		// Runs on every start, so returning to the activity reloads events for the date last
		// shown.
		new FetchEventsTask().execute();
	}

	class EventLogAdapter extends RecyclerView.Adapter {

		private final List events;

		public EventLogAdapter(List events) {
			this.events = events;
		}

		@Override
		public EventLogViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
			View view = layoutInflater.inflate(R.layout.item_eventlog, viewGroup, false);
			return new EventLogViewHolder(view);
		}

		public void bindEvent(EventLogViewHolder eventLogViewHolder, int pos) {
			// Elements are read as EventLogReturnValue, so anything else in the list would fail
			// the cast here.
			Date eventDate = ((EventLogReturnValue) events.get(pos)).getTimeStamp();
			eventLogViewHolder.getDateText().setText(DateUtil.getYMDFormat().format(eventDate));
			eventLogViewHolder.getTimeText().setText(DateUtil.getHMSFormat().format(eventDate));
			// An event id of 1 shows as a check-in; any other value shows as a check-out.
			if(((EventLogReturnValue) events.get(pos)).getEventId() == 1)
				eventLogViewHolder.getEventText().setText(eventLogViewHolder.rootView.getContext().getString(R.string.Check_in));
			else
				eventLogViewHolder.getEventText().setText(eventLogViewHolder.rootView.getContext().getString(R.string.Check_out));
		}

		@Override
		public int getItemCount() {
			return events.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				int position) {
			// The cast holds because onCreateViewHolder only ever creates EventLogViewHolder
			// instances.
			EventLogViewHolder eventLogViewHolder = (EventLogViewHolder) holder;
			bindEvent(eventLogViewHolder, position);
		}

		class EventLogViewHolder extends RecyclerView.ViewHolder {

			public final View rootView;
			private TextView timeText;
			private TextView dateText;
			private TextView eventText;
			public EventLogViewHolder(View itemView) {
				super(itemView);
				rootView = itemView;
				timeText = itemView.findViewById(R.id.txt_time);
				dateText = itemView.findViewById(R.id.txt_date);
				eventText = itemView.findViewById(R.id.txt_event);
			}
			TextView getEventText(){
				return eventText;
			}
			TextView getDateText(){
				return dateText;
			}
			TextView getTimeText(){
				return timeText;
			}
		}
	}

	private class FetchEventsTask extends AsyncTaskExecutorService {

		/**
		 * Start as OK with no message and change only if the call throws; each fetch uses a new
		 * task, so values never carry over.
		 */
		ErrorCode errorCode = ErrorCode.OK;
		String errorMessage = null;

		protected List loadEvents(Void param) {
			List lst = null;
			try {
				// A thrown NCheckAPIException leaves lst null, which showEvents treats as the
				// signal to report errorCode instead of showing rows.
				lst = apiClient.getEventLogs(false, false, calendar.getTime(), -1, 50);
			} catch (NCheckAPIException exception) {
				errorCode = exception.getErrorCode();
				errorMessage = exception.getMessage();
			}
			return lst;
		}

		protected void showEvents(List lst) {
			loadingProgress.setVisibility(View.GONE);
			if (lst != null) {
				// onPreExecute already cleared the list, so this replaces the old rows rather than
				// appending to them.
				events.addAll(lst);
				if(events.size()==0)
					noEventText.setVisibility(View.VISIBLE);
				else
					noEventText.setVisibility(View.GONE);
				// A fresh adapter over the same list makes the RecyclerView redraw every row from
				// the new contents.
				EventLogAdapter adapter = new EventLogAdapter(events);
				eventList.setAdapter(adapter);
				return;
			}
			// The checks short-circuit in this order, so only the first matching helper shows its
			// toast and the method stops there.
			if (showConnectionError(errorCode) ||
					showDeviceAuthError(errorCode) || showInvalidResponseError(errorCode) ) {
				return;
			}
			LoggerUtil.log(LOG_TAG, "populateAttendanceData: " + errorCode);
			EventToast.EventToastLevel eventToastLevel = EventToast.EventToastLevel.ERROR;
			// Default message, kept for DEVICE_NOT_REGISTERED and USER_NOT_FOUND because they
			// break without changing it; for example DEVICE_DISABLED switches it to
			// msg_user_device_is_blocked.
			int resId = R.string.msg_device_registration_error;
			switch (errorCode) {
			case INVALID_DATA:
				resId = R.string.msg_server_did_not_accept_enrolled_data;
				break;
			case DEVICE_DISABLED:
				resId = R.string.msg_user_device_is_blocked;
				break;
			case SERVER_ERROR:
				resId = R.string.msg_server_unknown_error;
				break;
			case DEVICE_NOT_REGISTERED:
				break;
			case UNKNOWN:
				resId = R.string.msg_unknown_error;
				break;
			case USER_NOT_FOUND:
				break;
			default:
				// No specific message for this code, show the server's own message
				eventToastLevel = EventToast.EventToastLevel.ERROR;
				// If the client returned null without throwing, errorCode is still OK and arrives
				// here with errorMessage still null.
				EventToast.showToast(eventToastLevel, errorMessage, EventActivity.this);
				return;
			}
			EventToast.showToast(eventToastLevel, resId, EventActivity.this);
		}

		@Override
		protected Object doInBackground(Object param) {
			return loadEvents((Void)param);
		}

		@Override
		protected void onPostExecute(Object lst) {
			showEvents((List)lst);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingProgress.setVisibility(View.VISIBLE);
			// Empties the shared list before the request so a failed fetch does not leave rows
			// from the previous date behind.
			events.clear();
		}
	}

	/**
	 * Returns true after showing its toast so showEvents skips the generic error mapping;
	 * connection and response checks below follow the same contract.
	 */
	private boolean showDeviceAuthError(ErrorCode errCode) {
		if (errCode == ErrorCode.INVALID_DEVICE_AUTHENTICATION_DATA || errCode == ErrorCode.AUTHENTICATION_FAILED) {
			EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_device_registration_error, this);
			return true;
		}
		return false;
	}

	private boolean showConnectionError(ErrorCode errCode) {
		if (errCode == ErrorCode.CONNECTION_FAILED) {
			EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_server_connectivity_failed, this);
			return true;
		}
		return false;
	}

	private boolean showInvalidResponseError(ErrorCode errCode) {
		if (errCode == ErrorCode.INVALID_SERVER_RESPONSE) {
			EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.msg_invalid_server_response, this);
			return true;
		}
		return false;
	}
}
