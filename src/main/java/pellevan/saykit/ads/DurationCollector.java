/*
 * Flow collector that ignores the emitted value. On every emission it refreshes a
 * DisplaySchedule's current time from its clock and recomputes its entries.
 */
package pellevan.saykit.ads;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

import org.jetbrains.annotations.NotNull;

public final class DurationCollector implements FlowCollector {
    @NotNull
    public final DisplaySchedule state;

    public DurationCollector(DisplaySchedule state) {
        this.state = state;
    }

    @Override
    public final Object emit(Object value, @NonNull Continuation continuation) {
        DisplaySchedule schedule = state;
        // The time is stored before the ScheduleUpdate is built from the same state, so the update
        // sees this tick's value.
        schedule.setCurrentDuration(state.clock.getCurrentDuration().getValue_UwyO8pc());
        DisplaySchedule current = state;
        current.entries = DisplaySchedule.update(current, current.entries, new ScheduleUpdate(state));
        return Unit.INSTANCE;
    }
}
