/*
 * On each Unit emission, calls StateHolder.notifyChange for the holder's primary field and then
 * its secondary field, leaving state unchanged.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class RefreshCollector implements FlowCollector<Unit> {
    public final StateHolder owner;

    public RefreshCollector(StateHolder stateHolder) {
        this.owner = stateHolder;
    }

    @Override
    public final Object emit(Unit unit, Continuation<? super Unit> continuation) {
        StateHolder.notifyChange(this.owner.primary);
        StateHolder.notifyChange(this.owner.secondary);
        return Unit.INSTANCE;
    }
}
