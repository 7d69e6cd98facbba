package pellevan.saykit.ads;

/**
 * Where SDK parts send events; EventSender is the implementation.
 */
public interface EventClient {
}
