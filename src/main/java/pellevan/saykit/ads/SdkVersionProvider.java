package pellevan.saykit.ads;

/**
 * The SDK's own version.
 */
public interface SdkVersionProvider {
}
