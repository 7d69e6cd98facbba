/*
 * Contract for supplying ad settings, event client, remote config and ads manager.
 */
package pellevan.saykit.ads;

import org.jetbrains.annotations.NotNull;

public interface AdComponents {
     @NotNull AdSettings getSettings();

     @NotNull EventClient getClient();

     @NotNull RemoteConfig getConfig();

     @NotNull AdsManager getAds();
}
