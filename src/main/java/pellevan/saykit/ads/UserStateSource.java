package pellevan.saykit.ads;

/**
 * The player's state at this start.
 */
public interface UserStateSource {
}
