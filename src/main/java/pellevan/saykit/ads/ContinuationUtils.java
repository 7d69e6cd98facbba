package pellevan.saykit.ads;

import kotlin.Result;

import kotlinx.coroutines.CancellableContinuation;

public abstract class ContinuationUtils {
    public static final void resumeIfActive(CancellableContinuation continuation, Object value) {
        // Skips the resume once the continuation is cancelled or completed, since resuming it
        // twice throws.
        if (continuation.isActive()) {
            Result.Companion companion = Result.Companion;
            continuation.resumeWith(value);
        }
    }
}
