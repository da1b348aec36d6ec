/*
 * Exercises PersonDetailActivity under Robolectric against a local CloudServer seeded through
 * PersonalCloud, so whatever fields are set on the server before register() are what the screen
 * loads. Each test keeps its ActivityController in a field, so tearDown can destroy the screen and
 * stop the server even after a failed assertion. The details arrive asynchronously, so every check
 * first waits with PersonalCloud.waitFor, which pumps the main looper until a text view shows the
 * expected value. An edit is simulated by changing the person held in DeviceSettings and
 * delivering onActivityResult with RESULT_OK.
 */
package com.pelnenor.ncheckcloud.ui;

import static com.pelnenor.ncheckcloud.ui.PersonalCloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.ncheckcloud.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PersonDetailActivityTest {

    /**
     * The Robolectric application context, passed to register() for the storage, settings and
     * registration set-up.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private PersonalCloud cloud;
    private ActivityController<PersonDetailActivity> controller;

    @After
    public void tearDown() {
        // a started screen stays subscribed to the trust-dialog events of later tests until destroyed
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Both null checks cover a test that failed before the field was assigned.
        if (cloud != null) {
            cloud.server.stop();
        }
    }

    /**
     * Casts the found view to TextView, so an id that is missing or not a TextView fails the test
     * with an exception.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePersonsDetailsAndRefreshesAfterAnEdit() throws Exception {
        cloud = new PersonalCloud();
        // Fields must be seeded before register(), which registers with the person's fields as
        // seeded so far.
        cloud.server.setPersonField(cloud.personId, "primaryTelephone", "555-0100");
        cloud.server.setPersonField(cloud.personId, "address1", "1 Main St");
        cloud.server.setPersonField(cloud.personId, "address2", "Suite 2");
        cloud.server.setPersonField(cloud.personId, "city", "Springfield");
        cloud.register(context);

        // The assignment inside the expression keeps the controller for tearDown; setup() takes
        // the screen through create, start and resume.
        PersonDetailActivity activity = (controller = Robolectric.buildActivity(PersonDetailActivity.class)).setup().get();
        // Waiting on the phone, one of the seeded fields, means the other fields are asserted only
        // once the loaded details are on screen.
        waitFor(() -> text(activity, R.id.textPhone).equals("555-0100"));

        // The toolbar shows the e-mail, and "E7" is the employee code given to addPerson.
        assertEquals("ada@example.com", text(activity, R.id.toolbar_text));
        assertEquals("E7", text(activity, R.id.textEmpId));
        // The two address lines are joined with a newline into one view.
        assertEquals("1 Main St\nSuite 2", text(activity, R.id.textAddress));
        assertEquals("Springfield", text(activity, R.id.textCity));

        // The screen is expected to re-read the person from DeviceSettings after the result, so
        // the new phone must be set there first.
        DeviceSettings.getPerson().setPrimaryTelephone("555-0199");
        activity.onActivityResult(1200, Activity.RESULT_OK, null);
        waitFor(() -> text(activity, R.id.textPhone).equals("555-0199"));
        // The screen passes RESULT_OK on as its own result after the refresh.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anEditAfterTheScreenIsRecreatedRefreshesTheDetails() throws Exception {
        cloud = new PersonalCloud();
        cloud.server.setPersonField(cloud.personId, "primaryTelephone", "555-0100");
        cloud.register(context);
        controller = Robolectric.buildActivity(PersonDetailActivity.class).setup();
        // The first instance must have shown the details before recreation, so the test checks the
        // rebuilt screen rather than a load still in flight.
        waitFor(() -> text(controller.get(), R.id.textPhone).equals("555-0100"));

        controller.recreate();
        // After recreate() the controller holds a new instance; the earlier reference would point
        // at the destroyed screen.
        PersonDetailActivity activity = controller.get();
        // The recreated instance loads its details again before the edit is delivered.
        waitFor(() -> text(activity, R.id.textPhone).equals("555-0100"));
        DeviceSettings.getPerson().setPrimaryTelephone("555-0199");
        activity.onActivityResult(1200, Activity.RESULT_OK, null);

        waitFor(() -> text(activity, R.id.textPhone).equals("555-0199"));
    }
}
