/*
 * Shows one person's event log for a chosen day, loaded from the server in pages of 50 into the
 * shared EventLogStore.eventLogs list. onStart runs InitializeEventLogs, which fetches the person,
 * the thumbnail and the first page in the background, replaces the store's list and binds a fresh
 * adapter to it; scrolling then runs UpdateEventsTask for further pages, which append to that same
 * list. Picking a date moves mCalendar and restarts the first load. Both tasks build an error
 * response locally unless the device is in personal registration mode. EventBus is registered
 * between onStart and onStop so SSL trust events can raise a dialog.
 */
package com.pelnenor.ncheckcloud.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.commonutils.bo.NCheckResponse;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.PageData;
import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.commonutils.bo.view.report.EventlogView;
import com.pelnenor.commonutils.util.AsyncTaskExecutorService;
import com.pelnenor.commonutils.util.BitmapUtil;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.EventPublisherEvent;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.store.EventLogStore;
import com.pelnenor.ncheckcloud.ui.adapter.EventLogListAdapter;
import com.pelnenor.ncheckcloud.ui.util.EndlessRecyclerViewScrollListener;
import com.pelnenor.registrationutils.util.TrustDialogUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventActivity extends AbstractNCheckActivity {

  private static final String LOG_TAG = EventActivity.class.getSimpleName();
  /**
   * Intent extra key; onCreate reads it into personId, which becomes -1 when the extra is absent.
   */
  public static final String PERSON_ID = "PERSON_ID";

  private ProgressBar loadingDetails;
  private TextView txtName;
  private TextView txtEmail;
  private CircleImageView imageView;
  private RecyclerView recyclerView;
  private EndlessRecyclerViewScrollListener scrollListener;
  private TextView txtNoEventData;

  private TextView txtCalendar;

  /**
   * Holds the selected day; it starts at the current time and is passed as both date arguments of
   * every event query.
   */
  private Calendar mCalendar = Calendar.getInstance();

  /**
   * True while no trust dialog is open; the dialog's callback writes it, so onEvent can refuse to
   * open a second dialog.
   */
  private boolean certificateAcceptDialogClosed = true;
  
  private long personId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Empties the shared list before the adapter below is bound to it, so entries left from an
    // earlier screen do not show before the first load finishes.
    EventLogStore.eventLogs.clear();

    setContentView(R.layout.activity_event);

    Toolbar toolbar = findViewById(R.id.toolbar);

    setSupportActionBar(toolbar);

    getSupportActionBar().setTitle(getString(R.string.events));

    loadingDetails = findViewById(R.id.loading_details);

    txtName = findViewById(R.id.txtName);
    txtEmail = findViewById(R.id.txtEmail);

    imageView = findViewById(R.id.itemPersonImage);
    recyclerView = findViewById(R.id.list);

    txtNoEventData = findViewById(R.id.textNoEvent);
    txtNoEventData.setVisibility(View.GONE);

    ImageButton btnDateFrom = findViewById(R.id.btn_from_date);
    txtCalendar = findViewById(R.id.txt_from_date);

    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(linearLayoutManager);
    // Interim adapter only; InitializeEventLogs replaces it with one bound to the list it loads.
    recyclerView.setAdapter(new EventLogListAdapter(EventLogStore.eventLogs));

    btnDateFrom.setOnClickListener((View view) -> {
      int year = mCalendar.get(Calendar.YEAR);
      int month = mCalendar.get(Calendar.MONTH);
      int day = mCalendar.get(Calendar.DAY_OF_MONTH);

      // Calendar.MONTH and the picker's month are both zero-based, so the values pass through
      // unchanged; choosing a day reloads from the first page.
      DatePickerDialog picker = new DatePickerDialog(this, (v, y, m, d) -> {
        mCalendar.set(Calendar.YEAR, y);
        mCalendar.set(Calendar.MONTH, m);
        mCalendar.set(Calendar.DAY_OF_MONTH, d);
        txtCalendar.setText(DateUtil.getYMDFormat().format(mCalendar.getTime()));
        new InitializeEventLogs().execute();
      }, year, month, day);
      picker.setTitle(getString(R.string.select_date));
      // Days after today cannot be picked.
      picker.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
      picker.show();
    });

    // The listener is kept in a field so InitializeEventLogs can reset its state after each
    // reload.
    recyclerView.addOnScrollListener(scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
      @Override
      public void onLoadMore(int page, int totalItemsCount) {
        LoggerUtil.log(LOG_TAG, "Page:" + page + " TotalItems:" + totalItemsCount);
        // UpdateEventsTask sends page + 1 to the server, so a page of 1 here requests server page
        // 2.
        new UpdateEventsTask(page).execute();
      }
    });
    personId = getIntent().getLongExtra(PERSON_ID, -1);
  }

  private class UpdateEventsTask
          extends AsyncTaskExecutorService<Void, Void, NCheckResponse<PageData<EventlogView>>> {

    private int page;
    // The list this page belongs to; a reload for another day replaces the store's list.
    private final List<EventlogView> eventLogs = EventLogStore.eventLogs;

    public UpdateEventsTask(int page) {
      this.page = page;
    }

    @Override
    protected NCheckResponse<PageData<EventlogView>> doInBackground(Void param) {
      // Asks for 50 events of the selected day; outside personal registration it builds an ERROR
      // response locally, which onPostExecute ignores without a message.
      return DeviceSettings.isPersonalRegistration() ?
              DataService.findDevicePersonEvents(DeviceSettings.getPerson(), mCalendar.getTime(),
                      mCalendar.getTime(), page + 1, 50) :
              new NCheckResponse<>(null, NCheckResponseStatus.ERROR,
                      "this cannot happen!");
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      loadingDetails.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(final NCheckResponse<PageData<EventlogView>> response) {
      loadingDetails.setVisibility(View.GONE);

      // A successful page is dropped silently when a reload has since replaced the store's list,
      // because the reference taken at construction then differs.
      if (response.getStatusCode() == NCheckResponseStatus.SUCCESS && eventLogs == EventLogStore.eventLogs) {
        // Appends only while the store still holds the list this page was asked for, which
        // onPostExecute of InitializeEventLogs made the adapter's list.
        EventLogStore.eventLogs.addAll(response.getReturnValue().getData());
        // Full refresh of the adapter, which wraps this same list object.
        recyclerView.getAdapter().notifyDataSetChanged();
      } else if (response.getStatusCode() == NCheckResponseStatus.DEVICE_NOT_REGISTERED) {
        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.device_not_registered_check,
                EventActivity.this);
      }
    }
  }

  private class InitializeEventLogs extends AsyncTaskExecutorService<Void, Integer, Boolean> {

    private Person person;
    /**
     * Progress code telling onProgressUpdate that the person's header data is ready, so it can
     * show before the event query finishes.
     */
    private static final int PERSON = 1;

    @Override
    protected Boolean doInBackground(Void param) {
      NCheckResponse<PageData<EventlogView>> personEventLogs;
      if (DeviceSettings.isPersonalRegistration()){
        person = DeviceSettings.getPerson();
        NCheckResponse<String> thumbnailbase64 = DataService.getUserThumbnail(person);
        // The thumbnail is decoded from Base64 onto the person only when the server returned one;
        // otherwise the header shows no image.
        if (thumbnailbase64 != null && thumbnailbase64.getReturnValue() != null) {
          person.setThumbnail(Base64.decode(thumbnailbase64.getReturnValue(), Base64.DEFAULT));
        }
        publishProgress(PERSON);
        personEventLogs = DataService
                .findDevicePersonEvents(DeviceSettings.getPerson(), mCalendar.getTime(),
                        mCalendar.getTime(), 1, 50);
      } else {
        personEventLogs = new NCheckResponse<>(null, NCheckResponseStatus.ERROR,
                "this cannot happen!");
      }
      if (personEventLogs.getStatusCode() == NCheckResponseStatus.SUCCESS) {
        // Replaces the list reference rather than filling it, so pending UpdateEventsTask
        // instances that still hold the old list stop appending; the adapter keeps pointing at the
        // old list until onPostExecute binds a new one.
        EventLogStore.eventLogs = personEventLogs.getReturnValue().getData();
        return true;
      } else {
        // False makes onPostExecute show an error toast and close the activity.
        return false;
      }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
      if (values[0] == PERSON){
          txtName.setText(getString(R.string.full_name_string, person.getFirstName(),
                  person.getLastName()));
          txtEmail.setText(person.getEmail());
          if (person.getThumbnail() != null) {
              imageView.setImageBitmap(BitmapUtil.toBitmap(person.getThumbnail()));
          }
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      loadingDetails.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
      loadingDetails.setVisibility(View.GONE);
      if (result) {
        txtNoEventData.setVisibility(View.GONE);
        // Shows the no-events text only for an empty list; a null list leaves it hidden.
        if (EventLogStore.eventLogs != null && EventLogStore.eventLogs.size() == 0) {
          txtNoEventData.setVisibility(View.VISIBLE);
        }
        // Binds a new adapter to the replaced list and resets the scroll listener's state for it.
        EventLogListAdapter eventLogListAdapter = new EventLogListAdapter(EventLogStore.eventLogs);
        recyclerView.setAdapter(eventLogListAdapter);
        scrollListener.resetState();
      } else {
        EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.loading_eventlogs_failed, EventActivity.this);
        // Also reached outside personal registration, because that case always yields an ERROR
        // response.
        finish();
      }
    }
  }


  @Subscribe(threadMode = ThreadMode.POSTING)
  public void onEvent(EventPublisherEvent event) {
    // Allows one trust dialog at a time: while one is open, later events are answered NEGATIVE at
    // once.
    if (certificateAcceptDialogClosed) {
      TrustDialogUtil.trustSSLCertificate(this, event,
          dialogClosed -> certificateAcceptDialogClosed = dialogClosed, getSupportFragmentManager());
    } else {
      event.setSSLTrustDialogState(EventPublisherEvent.TrustDialogState.NEGATIVE);
      LoggerUtil.log(LOG_TAG, "onEvent SSLTrustDialog is already open.");
    }
  }

  @Override protected void onStart() {
    super.onStart();
    // Registration here is paired with unregistering in onStop, so events arrive only while the
    // activity is started.
    EventBus.getDefault().register(this);
    txtCalendar.setText(DateUtil.getYMDFormat().format(mCalendar.getTime()));
    // Runs on every start, so returning to the screen reloads the selected day from the first
    // page.
    new EventActivity.InitializeEventLogs().execute();
  }

  @Override protected void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }
}
