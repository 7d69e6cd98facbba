/*
 * Contract for supplying the event client, remote config and analytics state together.
 */
package pellevan.saykit.ads;

import org.jetbrains.annotations.NotNull;

public interface CoreComponents {
     @NotNull EventClient getClient();

     @NotNull RemoteConfig getConfig();

     @NotNull AnalyticsState getState();
}
