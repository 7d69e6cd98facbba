package pellevan.saykit.ads;

/**
 * Where SDK parts send events; TimeSource is the implementation.
 */
public interface EventClient {
}
