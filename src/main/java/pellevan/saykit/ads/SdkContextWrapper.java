/*
 * Implements SdkContext by forwarding every getter to the SdkDependencies it wraps. A static
 * helper reports a minimized flag as an sk_app_minimized event.
 */
package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;

public final class SdkContextWrapper implements SdkContext {

  public final SdkContext delegate;

  @Override
  public final CoroutineScope getScope() {
    return this.delegate.getScope();
  }

  public SdkContextWrapper(SdkDependencies sdk) {
    this.delegate = sdk;
  }

  /**
   * Sends through the delegate's event sender, the same one getEventSender returns.
   */
  public static final void sendAppMinimized(SdkContextWrapper sdkContextWrapper, boolean minimized) {
    // Minimized is sent as value 1 or 0. Flags 4062 reset every other optional argument to
    // false, null or 0.
    AnalyticsEvents.sendEvent(sdkContextWrapper.delegate.getEventSender(), "sk_app_minimized", false, false, null, null, minimized ? 1 : 0, 0, 0, 0, null, null, null, 4062);
  }

  @Override
  public final LogProvider getLogProvider() {
    return this.delegate.getLogProvider();
  }

  @Override
  public final Settings getSettings() {
    return this.delegate.getSettings();
  }

  @Override
  public final SdkStorage getSdkStorage() {
    return this.delegate.getSdkStorage();
  }

  @Override
  public final EventSender getEventSender() {
    return this.delegate.getEventSender();
  }

}
