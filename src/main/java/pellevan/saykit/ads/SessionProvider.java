package pellevan.saykit.ads;

/**
 * The current session id; AnalyticsState2 is the implementation.
 */
public interface SessionProvider {
    String getSessionId();
}
