/*
 * Turns the one-shot DTB ad callback into a coroutine result: a response resumes the waiting
 * continuation with SuccessResult, and an error resumes it with ErrorResult. Both go through
 * resumeIfActive, so a callback that arrives after the awaiting coroutine was cancelled is
 * ignored.
 */
package pellevan.saykit.ads;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdResponse;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;

public final class DtbCallbackBridge implements DTBAdCallback {
    public final CancellableContinuation continuation;

    public DtbCallbackBridge(CancellableContinuationImpl cancellableContinuation) {
        this.continuation = cancellableContinuation;
    }

    @Override
    public final void onFailure(AdError adError) {
        ContinuationUtils.resumeIfActive(this.continuation, new ErrorResult(adError));
    }

    @Override
    public final void onSuccess(DTBAdResponse response) {
        ContinuationUtils.resumeIfActive(this.continuation, new SuccessResult(response));
    }
}
