package pellevan.saykit.ads;

/**
 * The total playing time, counted up to now.
 */
public interface TotalTimeProvider extends PlayingTimeSupplier {
    long getTotalTime();
}
