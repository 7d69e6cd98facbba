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
    public final DisplaySchedule schedule;

    public DurationCollector(DisplaySchedule schedule) {
        this.schedule = schedule;
    }

    @Override
    public final Object emit(Object value, @NonNull Continuation continuation) {
        // The time is stored before the ScheduleUpdate is built from the same schedule, so the update
        // sees this tick's value.
        schedule.setCurrentDuration(schedule.clock.getCurrentDuration().getValue_UwyO8pc());
        schedule.entries = DisplaySchedule.update(schedule, schedule.entries, new ScheduleUpdate(schedule));
        return Unit.INSTANCE;
    }
}
