package pellevan.saykit.ads;

import android.content.Context;

/**
 * Supplies logging, the time source, preferences and the Android context.
 */
public interface AdsEnvironment {

  LogProvider getLogProvider();

  TimeSource getTimeSource();

  SdkPreferences getPreferences();

  Context getContext();

}
