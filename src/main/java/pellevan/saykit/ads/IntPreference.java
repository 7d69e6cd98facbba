/*
 * Int held in memory and backed by a SharedPreferences int entry. It is read once at construction,
 * as 0 for a missing key, and each setValue updates memory and persists with apply.
 */
package pellevan.saykit.ads;

import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;

public final class IntPreference {
    @NotNull
    public final SharedPreferences preferences;

    @NotNull
    public final String key;
    public int value;

    public IntPreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
        this.value = preferences.getInt(key, 0);
    }

    public final void setValue(Object value) {
        // Accepts any Number, narrowed by intValue. A Long outside the int range is not clamped
        // here, which is why the currency setters clamp before calling; a non-Number throws
        // ClassCastException.
        int intValue = this.value = ((Number) value).intValue();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, intValue);
        editor.apply();
    }
}
