package pellevan.saykit.ads;

/**
 * Supplies the playing time; PlayingTimeTracker is the implementation.
 */
public interface PlayingTimeSupplier {
}
