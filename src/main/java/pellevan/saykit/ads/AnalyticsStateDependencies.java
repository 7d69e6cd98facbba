package pellevan.saykit.ads;

import android.content.SharedPreferences;

/**
 * The two preference files the analytics state keeps its values in.
 */
public interface AnalyticsStateDependencies {
    SharedPreferences getAnalyticsPreferences();

    SharedPreferences getPreferences();
}
