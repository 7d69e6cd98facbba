/*
 * Resumes the continuation only while it is active, so a callback that arrives after cancellation
 * or completion is dropped rather than resuming it again.
 */
package pellevan.saykit.ads;

import kotlinx.coroutines.CancellableContinuation;

public abstract class ContinuationUtils {
    public static final void resumeIfActive(CancellableContinuation continuation, Object value) {
        if (continuation.isActive()) {
            continuation.resumeWith(value);
        }
    }
}
