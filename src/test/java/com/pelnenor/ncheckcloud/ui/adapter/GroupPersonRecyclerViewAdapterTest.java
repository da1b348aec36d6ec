/*
 * Checks how the person list of a multi-face session reacts to show-mode changes and to filtering.
 * setUp fills the static group-person list of MultifaceSession, attaches a
 * GroupPersonRecyclerViewAdapter to a RecyclerView in a real activity, and lays the list out. Each
 * test then changes the adapter and calls layout() again so that RecyclerView rebinds its rows.
 * Rows are read back through findViewHolderForAdapterPosition, in adapter order: position 0 is the
 * identified person and position 1 the unidentified one.
 */
package com.pelnenor.ncheckcloud.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Filter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.ncheckcloud.logic.GroupPerson;
import com.pelnenor.ncheckcloud.logic.MultifaceSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The person list of a multi-face session: Ada identified, Bob not. */
@RunWith(RobolectricTestRunner.class)
public class GroupPersonRecyclerViewAdapterTest {

    private RecyclerView list;
    private GroupPersonRecyclerViewAdapter adapter;

    private static GroupPerson person(String firstName, String lastName) {
        Person person = new Person();
        person.setFirstName(firstName);
        person.setLastName(lastName);
        return new GroupPerson(person);
    }

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The list is reached through a static accessor, so it outlives each test. It is emptied
        // here and again in tearDown so rows from one test do not leak into the next.
        MultifaceSession.getGroupPersons().clear();
        GroupPerson ada = person("Ada", "Lovelace");
        ada.setIdentified(true);
        MultifaceSession.getGroupPersons().add(ada);
        MultifaceSession.getGroupPersons().add(person("Bob", "Builder"));
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new GroupPersonRecyclerViewAdapter(activity, null, item -> {
        });
        list.setAdapter(adapter);
        activity.setContentView(list);
        // findViewHolderForAdapterPosition only returns holders that a layout pass has created, so
        // the list must be measured and laid out before any row is read.
        layout();
    }

    @After
    public void tearDown() {
        MultifaceSession.getGroupPersons().clear();
    }

    private void layout() {
        // EXACTLY specs give the list a fixed 480x800 size, independent of the window, so both
        // rows fit on screen and both get holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void aRowHiddenByTheShowModeComesBackWhenAllAreShown() {
        // SHOW_IDENTIFIED hides the unidentified row at position 1. Switching back to SHOW_ALL and
        // rebinding must restore both its visibility and a non-zero height, because a row left at
        // height 0 would count as VISIBLE but take no space.
        adapter.setShowMode(GroupPersonRecyclerViewAdapter.OptionMode.SHOW_IDENTIFIED);
        adapter.notifyDataSetChanged();
        layout();
        adapter.setShowMode(GroupPersonRecyclerViewAdapter.OptionMode.SHOW_ALL);
        adapter.notifyDataSetChanged();
        layout();

        View bob = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, bob.getVisibility());
        assertTrue(bob.getHeight() > 0);
    }

    @Test
    public void theListKeepsItsRowsUntilTheFilterResultIsPublished() throws Exception {
        Filter filter = adapter.getFilter();
        // the framework filters on a worker thread and publishes the result on the UI thread
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(filter, "performFiltering",
                ReflectionHelpers.ClassParameter.from(CharSequence.class, "ada")));
        // join() ensures performFiltering has finished before the count is read. Its result is
        // never published, so the adapter must still report both rows; running the filter alone
        // must not change what the adapter shows.
        worker.start();
        worker.join();
        assertEquals(2, adapter.getItemCount());

        // filter() takes the framework route of filtering and then publishing, after which only
        // the row matching "ada" remains, so the count goes from 2 to 1.
        filter.filter("ada");
        assertEquals(1, adapter.getItemCount());
    }
}
