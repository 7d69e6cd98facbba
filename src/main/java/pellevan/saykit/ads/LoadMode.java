package pellevan.saykit.ads;

/**
 * How post-bidding uses ads loaded with a floor: Default leaves them out of the best-ad choice, Always lets them compete.
 * The remote config's post_bidding_frequency picks it: 1 is Always, anything else Default.
 */
public enum LoadMode {
    Default,
    Always;

    public static final LoadModeValue Companion = new LoadModeValue();

    public static LoadMode[] allValues() {
        return values();
    }

    public static LoadMode of(int frequency) {
        return frequency == 1 ? Always : Default;
    }
}
