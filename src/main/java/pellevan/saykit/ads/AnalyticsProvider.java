/*
 * Contract for a source of the analytics state and the network service.
 */
package pellevan.saykit.ads;

import org.jetbrains.annotations.NotNull;

public interface AnalyticsProvider {
    @NotNull AnalyticsState getState();

    @NotNull NetworkService getNetwork();
}
