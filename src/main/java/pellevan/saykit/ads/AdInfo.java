package pellevan.saykit.ads;

/**
 * Builds the custom data passed with an ad show.
 */
public interface AdInfo {
}
