/*
 * Exposes a MutableStateFlow as a plain Flow whose collectors receive values through a
 * StateMappingCollector. collect passes COROUTINE_SUSPENDED straight back and otherwise returns
 * Unit; since a state flow does not complete, collect normally stays suspended.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class MappedStateFlow implements Flow {
    public final Flow upstream;

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        Object collect = this.upstream.collect(new StateMappingCollector(collector), continuation);
        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }

    public MappedStateFlow(MutableStateFlow flow) {
        this.upstream = flow;
    }
}
