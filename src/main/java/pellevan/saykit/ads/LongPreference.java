/*
 * Long held in memory and backed by a SharedPreferences long entry. It is read once at construction, as null when the
 * key is absent, so callers can fall back to another value. Each setValue updates memory and persists with apply.
 */
package pellevan.saykit.ads;

import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;

public final class LongPreference {
    @NotNull
    public final SharedPreferences preferences;

    @NotNull
    public final String key;
    public Long value;

    public LongPreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
        this.value = preferences.contains(key) ? preferences.getLong(key, 0L) : null;
    }

    public final void setValue(Long value) {
        this.value = value;
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putLong(key, value);
        }
        editor.apply();
    }
}
