/*
 * Duration held in memory and backed by a SharedPreferences long in milliseconds. The value is
 * read once at construction, as 0 when the key is absent. Each setValue updates memory and
 * persists with apply.
 */
package pellevan.saykit.ads;

import android.content.SharedPreferences;

import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

import org.jetbrains.annotations.NotNull;

public final class DurationPreference {
    @NotNull
    public final SharedPreferences preferences;

    @NotNull
    public final String key;
    public long value;

    public DurationPreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
        this.value = DurationPreference.readDuration(preferences, key);
    }

    public static long readDuration(SharedPreferences receiver, String key) {
        long milliseconds = receiver.getLong(key, 0L);
        return DurationKt.toDuration(milliseconds, DurationUnit.MILLISECONDS);
    }

    public final void setValue(Object value) {
        // Expects a boxed Kotlin Duration; anything else throws ClassCastException. It is stored
        // in whole milliseconds, so 1.5 s becomes 1500 and any sub-millisecond part is dropped.
        long duration = this.value = Durations.unbox_impl(value);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, Durations.getInWholeMilliseconds_impl(duration));
        editor.apply();
    }
}
