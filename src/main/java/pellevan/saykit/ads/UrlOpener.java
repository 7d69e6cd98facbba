package pellevan.saykit.ads;

/**
 * Opens a web link.
 */
public interface UrlOpener {
}
