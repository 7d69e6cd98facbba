package pellevan.saykit.ads;

/**
 * The experiment device id source.
 */
public interface EdidProvider {
}
