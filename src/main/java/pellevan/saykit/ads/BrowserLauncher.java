package pellevan.saykit.ads;

/**
 * Opens links in an app that can take them.
 */
public interface BrowserLauncher {
}
