/*
 * String held in memory and backed by a SharedPreferences string entry. It is read once at construction, as null for a
 * missing key, and each setValue updates memory and persists with apply; null removes the key.
 */
package pellevan.saykit.ads;

import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;

public final class StringPreference {
    @NotNull
    public final SharedPreferences preferences;

    @NotNull
    public final String key;
    public String value;

    public StringPreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
        this.value = preferences.getString(key, null);
    }

    public final void setValue(String value) {
        this.value = value;
        preferences.edit().putString(key, value).apply();
    }
}
