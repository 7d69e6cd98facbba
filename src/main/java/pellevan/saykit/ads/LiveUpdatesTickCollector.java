/*
 * On each tick emission, logs and asks the live-updates interactor to send a request built from
 * the bid cache's current session id and label. It returns COROUTINE_SUSPENDED while that request
 * is pending.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.NonCancellable;
import kotlinx.coroutines.flow.FlowCollector;

public final class LiveUpdatesTickCollector implements FlowCollector<Unit> {
    public final BidCache owner;

    public LiveUpdatesTickCollector(BidCache bidCache) {
        this.owner = bidCache;
    }

    @Override
    public final Object emit(Unit unit, Continuation<? super Unit> continuation) {
        BidCache bidCache = this.owner;
        ((Logger) bidCache.components.getLogger()).log("[LiveUpdates][Manager][onTick]");
        LiveUpdateParams params = new LiveUpdateParams(bidCache.sessionId, bidCache.sessionLabel);
        LiveUpdatesInteractor liveUpdateInteractor = bidCache.components.getLiveUpdateInteractor();
        // getClass throws NullPointerException early if no interactor is provided.
        liveUpdateInteractor.getClass();
        // NonCancellable keeps the request running to completion even if the collecting coroutine
        // is cancelled mid-tick.
        Object withContext = BuildersKt.withContext(
                NonCancellable.INSTANCE,
                new LiveUpdateRequestLambda(liveUpdateInteractor, params),
                continuation);
        return withContext != IntrinsicsKt.getCOROUTINE_SUSPENDED() ? Unit.INSTANCE : withContext;
    }
}
