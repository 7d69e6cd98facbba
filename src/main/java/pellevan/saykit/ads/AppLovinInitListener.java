/*
 * Bridges AppLovin SDK initialization to a coroutine. When the SDK reports it is initialized, the
 * configuration is passed with the stored continuation to ContinuationUtils.resumeIfActive.
 */
package pellevan.saykit.ads;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;

public final class AppLovinInitListener implements AppLovinSdk.SdkInitializationListener {

  public final CancellableContinuation continuation;

  public AppLovinInitListener(CancellableContinuationImpl continuation) {
    this.continuation = continuation;
  }

  @Override
  public final void onSdkInitialized(AppLovinSdkConfiguration configuration) {
    ContinuationUtils.resumeIfActive(this.continuation, configuration);
  }

}
