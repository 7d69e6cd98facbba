package pellevan.saykit.ads;

/**
 * Stores the last session id and time.
 */
public interface SessionStorage extends SessionInfoProvider {
    void setLastTime(String lastTime);

    void setLastSession(String lastSession);
}
