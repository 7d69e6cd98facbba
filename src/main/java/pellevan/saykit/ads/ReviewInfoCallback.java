/*
 * Function callback that takes the ReviewInfo from a Play review request and returns Unit. It
 * hands the ReviewInfo, together with the waiting coroutine continuation, to
 * ContinuationUtils.resumeIfActive.
 */
package pellevan.saykit.ads;

import com.google.android.play.core.review.ReviewInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;

import org.jetbrains.annotations.NotNull;

public final class ReviewInfoCallback implements Function1 {
    @NotNull
    public final CancellableContinuation continuation;

    public ReviewInfoCallback(CancellableContinuationImpl continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object receiver) {
        // Any argument that is not a ReviewInfo makes this cast throw ClassCastException.
        ReviewInfo it = (ReviewInfo)receiver;
        ContinuationUtils.resumeIfActive(continuation, it);
        return Unit.INSTANCE;
    }

}
