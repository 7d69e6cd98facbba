/*
 * Contract for a container that supplies the Android context, event client, remote config and ads
 * manager.
 */
package pellevan.saykit.ads;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public interface AppComponents {
     @NotNull Context getContext();

     @NotNull EventClient getClient();

     @NotNull RemoteConfig getConfig();

     @NotNull AdsManager getAds();
}
