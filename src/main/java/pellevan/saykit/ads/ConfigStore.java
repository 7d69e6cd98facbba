package pellevan.saykit.ads;

/**
 * Where the remote config is stored.
 */
public interface ConfigStore {
}
