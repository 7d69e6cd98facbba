/*
 * Every call constructs a new wrapper and nothing is cached, so two calls with the same
 * preferences and key give two separate objects.
 */
package pellevan.saykit.ads;

import android.content.SharedPreferences;

/**
 * Builds the per-key preference wrappers that StoredAnalyticsState keeps its values in.
 */
public abstract class PreferenceDelegates {
    public static StringPreference stringPreference(SharedPreferences preferences, String key) {
        return new StringPreference(preferences, key);
    }

    public static IntPreference intPreference(SharedPreferences preferences, String key) {
        return new IntPreference(preferences, key);
    }

    /**
     * The long wrapper reads its value once, at construction, so it does not see later writes made
     * through another wrapper.
     */
    public static LongPreference longPreference(SharedPreferences preferences, String key) {
        return new LongPreference(preferences, key);
    }

    public static DurationPreference durationPreference(SharedPreferences preferences, String key) {
        return new DurationPreference(preferences, key);
    }
}
