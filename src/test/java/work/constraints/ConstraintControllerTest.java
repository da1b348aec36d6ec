/*
 * Checks that BatteryNotLowController turns its battery tracker's state into per-work answers and
 * callbacks. The test registers a callback that keeps the last id lists it was given. It hands the
 * controller two work specs, of which only one requires a battery that is not low. It then sets
 * the tracker to false and then to true, checking isWorkSpecConstrained and the kept lists after
 * each change. A task executor that runs everything at once on the calling thread lets each
 * tracker update reach the callback before the next assertion.
 */
package work.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ConstraintControllerTest {

    /**
     * Runs each runnable on the calling thread before execute returns.
     */
    private static final Executor DIRECT = Runnable::run;

    /**
     * Main-thread and background work both run inline. Anything the tracker or controller posts
     * therefore finishes before the posting call returns, which the assertions right after each
     * setState depend on.
     */
    private static final TaskExecutor EXECUTOR = new TaskExecutor() {
        @Override
        public void postToMainThread(Runnable runnable) {
            runnable.run();
        }

        @Override
        public Executor getMainThreadExecutor() {
            return DIRECT;
        }

        @Override
        public void executeOnBackgroundThread(Runnable runnable) {
            runnable.run();
        }

        @Override
        public SerialExecutor getBackgroundExecutor() {
            // Each call gets a fresh SerialExecutor, but because it delegates to DIRECT its tasks
            // still run on the calling thread.
            return new SerialExecutor(DIRECT);
        }
    };

    /**
     * JUnit makes a new instance for each test, so both lists start empty. Each callback replaces
     * its list instead of adding to it, so the lists hold only the ids of the latest call.
     */
    private List<String> met = Collections.emptyList();
    private List<String> notMet = Collections.emptyList();

    @Test
    public void batteryControllerReportsMetAndUnmetFromItsTracker() {
        Context context = RuntimeEnvironment.getApplication();
        BatteryNotLowController controller = new BatteryNotLowController(context, EXECUTOR);
        controller.setCallback(new ConstraintController.OnConstraintUpdatedCallback() {
            @Override
            public void onConstraintMet(List<String> workSpecIds) {
                met = workSpecIds;
            }

            @Override
            public void onConstraintNotMet(List<String> workSpecIds) {
                notMet = workSpecIds;
            }
        });
        // Only this spec asks for a battery that is not low. The "ping" spec keeps default
        // constraints, so the expected lists hold "upload" alone.
        WorkSpec needsBattery = new WorkSpec("upload", "Uploader");
        needsBattery.constraints = new Constraints.Builder().setRequiresBatteryNotLow(true).build();
        controller.replace(Arrays.asList(needsBattery, new WorkSpec("ping", "Pinger")));
        // Taken from Trackers with the same context and executor that were given to the
        // controller, so the test expects this to be the tracker the controller listens to.
        ConstraintTracker<Boolean> tracker = Trackers.getInstance(context, EXECUTOR).getBatteryNotLowTracker();

        // False means the battery is low. The upload work counts as constrained, and its id
        // arrives through onConstraintNotMet.
        tracker.setState(false);
        assertTrue(controller.isWorkSpecConstrained("upload"));
        assertEquals(Collections.singletonList("upload"), notMet);

        // Back to true, so upload is no longer constrained. Ping is unconstrained in both states
        // because it never asked for the constraint, and the met list holds only upload.
        tracker.setState(true);
        assertFalse(controller.isWorkSpecConstrained("upload"));
        assertFalse(controller.isWorkSpecConstrained("ping"));
        assertEquals(Collections.singletonList("upload"), met);
    }
}
