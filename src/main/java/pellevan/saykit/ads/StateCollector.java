/*
 * Flow collector that stores each emitted DisplayState in a DisplaySchedule and then dispatches
 * the schedule's current entries.
 */
package pellevan.saykit.ads;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

import org.jetbrains.annotations.NotNull;

public final class StateCollector implements FlowCollector {
    @NotNull
    public final DisplaySchedule schedule;

    public StateCollector(DisplaySchedule schedule) {
        this.schedule = schedule;
    }

    @Override
    public final Object emit(Object value, @NonNull Continuation continuation) {
        // A value that is not a DisplayState makes this cast throw ClassCastException.
        DisplayState newState = (DisplayState)value;
        schedule.displayState = newState;
        DisplaySchedule.dispatch(schedule.entries);
        return Unit.INSTANCE;
    }
}
