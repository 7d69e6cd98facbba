package pellevan.saykit.ads;

/**
 * What the interstitial loader takes from the container.
 */
public interface LoaderDependencies extends SdkComponents {
}
