package pellevan.saykit.ads;

/**
 * The remote settings; RemoteConfigHolder is the implementation.
 */
public interface Settings {
}
