package pellevan.saykit.ads;

/**
 * The waterfall state of one ad type; AdSettingsImpl is the implementation.
 */
public interface AdSettings {
}
