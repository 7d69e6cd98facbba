package pellevan.saykit.ads;

/**
 * Supplies logging, the time source and the service registry.
 */
public interface ServiceProvider {

  LogProvider getLogProvider();

  TimeSource getTimeSource();

  ServiceRegistry getServiceRegistry();

}
