package pellevan.saykit.ads;

/**
 * The SDK metadata from the app's manifest.
 */
public interface AppMetadata {
    int getVersion();

    String getAppKey();
}
