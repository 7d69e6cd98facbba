package pellevan.saykit.ads;

/**
 * The game's language.
 */
public interface LanguageProvider {
}
