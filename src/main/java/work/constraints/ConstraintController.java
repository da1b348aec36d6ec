package work.constraints;

import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.model.WorkSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the constraint controllers: keeps the ids of the work specs that have this controller's
 * constraint, listens to the tracker while there are any, and tells the callback whether the
 * constraint is met or not whenever the tracked value or the work specs change.
 */
public abstract class ConstraintController<T> implements ConstraintListener<T> {

    /**
     * Told which tracked work specs may run (constraint met) or must wait (not met).
     */
    public interface OnConstraintUpdatedCallback {

        void onConstraintMet(List<String> workSpecIds);

        void onConstraintNotMet(List<String> workSpecIds);
    }

    private final List<String> matchingWorkSpecIds = new ArrayList<>();

    private final ConstraintTracker<T> tracker;

    private T currentValue;

    private OnConstraintUpdatedCallback callback;

    ConstraintController(ConstraintTracker<T> tracker) {
        this.tracker = tracker;
    }

    /**
     * True when the work spec asks for this controller's constraint.
     */
    abstract boolean isConstrainedWorkSpec(WorkSpec workSpec);

    /**
     * True when the tracked value holds work back.
     */
    abstract boolean isConstrained(T value);

    public void setCallback(OnConstraintUpdatedCallback callback) {
        if (this.callback != callback) {
            this.callback = callback;
            updateCallback();
        }
    }

    /**
     * Tracks the given work specs that have this constraint, in place of the earlier ones.
     */
    public void replace(Iterable<WorkSpec> workSpecs) {
        matchingWorkSpecIds.clear();
        for (WorkSpec workSpec : workSpecs) {
            if (isConstrainedWorkSpec(workSpec)) {
                matchingWorkSpecIds.add(workSpec.id);
            }
        }
        if (matchingWorkSpecIds.isEmpty()) {
            tracker.removeListener(this);
        } else {
            tracker.addListener(this);
        }
        updateCallback();
    }

    public void reset() {
        if (!matchingWorkSpecIds.isEmpty()) {
            matchingWorkSpecIds.clear();
            tracker.removeListener(this);
        }
    }

    /**
     * True when the work spec is tracked here and the current value holds it back.
     */
    public boolean isWorkSpecConstrained(String workSpecId) {
        return currentValue != null && isConstrained(currentValue) && matchingWorkSpecIds.contains(workSpecId);
    }

    @Override
    public void onConstraintChanged(T newValue) {
        currentValue = newValue;
        updateCallback();
    }

    private void updateCallback() {
        if (matchingWorkSpecIds.isEmpty() || callback == null) {
            return;
        }
        List<String> workSpecIds = new ArrayList<>(matchingWorkSpecIds);
        if (currentValue == null || isConstrained(currentValue)) {
            callback.onConstraintNotMet(workSpecIds);
        } else {
            callback.onConstraintMet(workSpecIds);
        }
    }
}
