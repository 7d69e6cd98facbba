package pellevan.saykit.ads;

public abstract class AdTypeSwitchMap {
    /**
     * Indexed by AdType ordinal. An entry left at 0 matches no case, so the switch falls to its
     * default.
     */
    public static final int[] $SwitchMap$pellevan$saykit$ads$AdType;

    // Maps each AdType ordinal to its switch case index; missing constants are skipped
    static {
        int[] map = new int[AdType.values().length];
        try {
            map[AdType.Interstitial.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[AdType.Rewarded.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[AdType.None.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$pellevan$saykit$ads$AdType = map;
    }
}
