package pellevan.saykit.ads;

/**
 * The device's name and OS.
 */
public interface DeviceInfo {
}
