/*
 * Timer display modes, each with a fixed integer id equal to its declaration position, from
 * Disabled at 0 to TimerBottom at 4. getEntries returns the list of all values, built once when
 * the enum loads.
 */
package pellevan.saykit.ads;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum TimerMode {
    Disabled(0),
    Custom(1),
    Splash(2),
    TimerTop(3),
    TimerBottom(4);
    
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final TimerModeCompanion Companion = new TimerModeCompanion(null);
    final int id;

    TimerMode(int i) {
        this.id = i;
    }

    @NotNull
    public static EnumEntries<TimerMode> getEntries() {
        return $ENTRIES;
    }
}
