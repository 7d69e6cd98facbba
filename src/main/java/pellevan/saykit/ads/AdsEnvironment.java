package pellevan.saykit.ads;

import android.content.Context;

/**
 * Supplies logging, the event sender, preferences and the Android context.
 */
public interface AdsEnvironment {

  LogProvider getLogProvider();

  EventSender getEventSender();

  SdkPreferences getPreferences();

  Context getContext();

}
