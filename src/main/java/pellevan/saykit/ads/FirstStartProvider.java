package pellevan.saykit.ads;

/**
 * Whether this is the app's first start.
 */
public interface FirstStartProvider {
}
