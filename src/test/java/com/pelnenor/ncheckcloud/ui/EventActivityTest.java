/*
 * Drives EventActivity against a PersonalCloud registered for the person. The screen shows that
 * person's events for a day and pages them in blocks of 50. Each test adds events a minute apart,
 * starts the activity and uses waitFor on the list's item count, because pages load in the
 * background. A picked day must restart paging from page one. Without a personal registration the
 * screen shows a toast and finishes. tearDown destroys the activity before the server stops.
 */
package com.pelnenor.ncheckcloud.ui;

import static com.pelnenor.ncheckcloud.ui.PersonalCloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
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
public class EventActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PersonalCloud cloud;
    private ActivityController<EventActivity> controller;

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

    @Test
    public void showsTheDaysEventsOfThePersonAndLoadsTheNextFiftyOnScroll() throws Exception {
        cloud = new PersonalCloud().register(context);
        String today = DateUtil.getYMDFormat().format(new Date());
        // 52 events on today's date at 10:00 through 10:51 are one more page than the first 50
        // plus two more, so one further load is needed.
        for (int i = 0; i < 52; i++) {
            cloud.event(today + String.format(" 10:%02d:00", i));
        }

        EventActivity activity = (controller = Robolectric.buildActivity(EventActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // The first load stops at 50 rows, which shows the page size.
        waitFor(() -> list.getAdapter().getItemCount() == 50);

        assertEquals("Ada Lovelace", ((TextView) activity.findViewById(R.id.txtName)).getText().toString());
        assertEquals("ada@example.com", ((TextView) activity.findViewById(R.id.txtEmail)).getText().toString());
        assertTrue(((ImageView) activity.findViewById(R.id.itemPersonImage)).getDrawable() instanceof BitmapDrawable);
        // The holder is created and bound by hand at position 1, so the row's views can be read
        // without layout. The second event of the day is the check-out at 10:01, which is shown in
        // red.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 1);
        TextView label = row.itemView.findViewById(R.id.txt_event);
        assertEquals(context.getString(R.string.Check_out), label.getText().toString());
        assertEquals(Color.RED, label.getCurrentTextColor());
        assertEquals(today, ((TextView) row.itemView.findViewById(R.id.txt_date)).getText().toString());
        assertTrue(((TextView) row.itemView.findViewById(R.id.txt_time)).getText().toString().startsWith("10:01:00"));

        // Scrolling to the last loaded row triggers the next page, which brings in the remaining 2
        // of the 52 events.
        list.scrollToPosition(49);
        waitFor(() -> list.getAdapter().getItemCount() == 52);
    }

    @Test
    public void aPickedDayIsPagedFromItsFirstPage() throws Exception {
        cloud = new PersonalCloud().register(context);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        for (int i = 0; i < 54; i++) {
            cloud.event(DateUtil.getYMDFormat().format(yesterday.getTime()) + String.format(" 10:%02d:00", i));
        }
        String today = DateUtil.getYMDFormat().format(new Date());
        for (int i = 0; i < 3; i++) {
            cloud.event(today + String.format(" 10:%02d:00", i));
        }

        EventActivity activity = (controller = Robolectric.buildActivity(EventActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // Only today's 3 events are shown at first, and the list is scrolled to its end before the
        // day is changed.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        list.scrollToPosition(2);
        activity.findViewById(R.id.btn_from_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // If paging kept going from today's position, the count would move past 3 instead of
        // showing yesterday's first 50. A count of exactly 50 shows that the picked day started
        // again at page one.
        waitFor(() -> list.getAdapter().getItemCount() == 50);

        list.scrollToPosition(49);
        // Yesterday's remaining 4 events arrive on the next page, giving 54.
        waitFor(() -> list.getAdapter().getItemCount() == 54);
    }

    @Test
    public void outsidePersonalRegistrationItToastsAndCloses() throws Exception {
        // After the reset no device is registered, so loading the person's events fails.
        AppStorageUtil.initialize(context, "NCheck5");
        DeviceSettings.reset(context);

        EventActivity activity = (controller = Robolectric.buildActivity(EventActivity.class)).setup().get();
        // The activity finishes on its own, so the test waits for isFinishing before it reads the
        // toast.
        waitFor(activity::isFinishing);

        assertEquals(context.getString(R.string.loading_eventlogs_failed), ShadowToast.getTextOfLatestToast());
    }
}
