/*
 * Stores each emitted UiState in the holder before calling notifyChange on its secondary field, so
 * anything notified reads the new state; primary is not notified here.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class StateUpdateCollector implements FlowCollector<UiState> {
    public final StateHolder holder;

    public StateUpdateCollector(StateHolder stateHolder) {
        this.holder = stateHolder;
    }

    @Override
    public final Object emit(UiState uiState, Continuation<? super Unit> continuation) {
        StateHolder stateHolder = this.holder;
        stateHolder.state = uiState;
        StateHolder.notifyChange(stateHolder.secondary);
        return Unit.INSTANCE;
    }
}
