/*
 * Reacts to each foreground-state emission by logging it and telling SdkContextWrapper that the
 * app is minimized exactly when it is not in the foreground.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class ForegroundCollector implements FlowCollector<Boolean> {
    public final SdkContextWrapper tracker;

    public ForegroundCollector(SdkContextWrapper sdkContextWrapper) {
        this.tracker = sdkContextWrapper;
    }

    @Override
    public final Object emit(Boolean foreground,
            Continuation<? super Unit> continuation) {
        return onForegroundChanged(foreground.booleanValue());
    }

    public final Unit onForegroundChanged(boolean foreground) {
        ((Logger) tracker.getLogProvider()).log("[LifecycleTracker][foreground] isForeground=" + foreground);
        // The flag is inverted: foreground true sends minimized false, and foreground false sends
        // true.
        SdkContextWrapper.sendAppMinimized(tracker, !foreground);
        return Unit.INSTANCE;
    }
}
