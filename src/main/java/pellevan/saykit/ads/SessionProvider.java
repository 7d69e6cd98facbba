package pellevan.saykit.ads;

/**
 * The current session id; StoredAnalyticsState is the implementation.
 */
public interface SessionProvider {
    String getSessionId();
}
