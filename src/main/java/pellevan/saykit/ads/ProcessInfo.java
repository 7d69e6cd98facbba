package pellevan.saykit.ads;

/**
 * The device's memory and process information.
 */
public interface ProcessInfo {
}
