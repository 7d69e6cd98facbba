package pellevan.saykit.ads;

/**
 * Where the playing time and player values are stored.
 */
public interface PlayingTimeStore {
}
