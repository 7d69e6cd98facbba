package pellevan.saykit.ads;

/**
 * The device id source.
 */
public interface DeviceIdProvider {
}
