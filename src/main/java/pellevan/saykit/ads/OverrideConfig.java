package pellevan.saykit.ads;

/**
 * Local overrides of remote settings.
 */
public interface OverrideConfig {
}
