/*
 * Forwards every Bid emitted by the flow to BidCache.storeBid, one at a time, and never suspends.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class ItemCollector implements FlowCollector<Bid> {
    public final BidCache owner;

    public ItemCollector(BidCache bidCache) {
        this.owner = bidCache;
    }

    @Override
    public final Object emit(Bid bid, Continuation<? super Unit> continuation) {
        this.owner.storeBid(bid);
        return Unit.INSTANCE;
    }
}
