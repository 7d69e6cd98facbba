package pellevan.saykit.ads;

/**
 * The game's player id.
 */
public interface PlayerIdHolder {
}
