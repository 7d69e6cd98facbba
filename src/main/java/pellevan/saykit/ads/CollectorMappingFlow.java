/*
 * Wraps an upstream flow so that each collector sits behind a MappingFlowCollector, which sees
 * every upstream value first. collect passes COROUTINE_SUSPENDED straight back when the upstream
 * suspends, and otherwise returns Unit once the upstream completes.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class CollectorMappingFlow<T> implements Flow<T> {
    public final Flow upstream;

    public CollectorMappingFlow(Flow flow) {
        this.upstream = flow;
    }

    @Override
    public final Object collect(FlowCollector<? super T> flowCollector,
            Continuation<? super Unit> continuation) {
        Object collect = this.upstream.collect(new MappingFlowCollector(flowCollector), continuation);
        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }
}
