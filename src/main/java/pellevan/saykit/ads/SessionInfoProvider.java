package pellevan.saykit.ads;

/**
 * The stored last session.
 */
public interface SessionInfoProvider {
}
