package pellevan.saykit.ads;

/**
 * The install referrer.
 */
public interface ReferrerProvider {
}
