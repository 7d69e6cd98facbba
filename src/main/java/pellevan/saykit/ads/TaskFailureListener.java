/*
 * Bridges a Play services Task failure into a suspended coroutine. When the task fails, the
 * waiting continuation is resumed with that exception as a failed Result, so the suspended caller
 * sees it thrown.
 */
package pellevan.saykit.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;

import org.jetbrains.annotations.NotNull;

public final class TaskFailureListener implements OnFailureListener {
    @NotNull
    public final CancellableContinuation continuation;

    public TaskFailureListener(CancellableContinuationImpl continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onFailure(@NonNull Exception it) {
        CancellableContinuation continuation = this.continuation;
        // A continuation that was already resumed or cancelled is left alone, since resuming it a
        // second time would throw.
        if (continuation.isActive()) {
            Object result = ResultKt.createFailure(it);
            continuation.resumeWith(result);
        }
    }

}
