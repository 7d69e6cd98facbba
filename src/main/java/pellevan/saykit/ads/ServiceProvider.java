package pellevan.saykit.ads;

/**
 * Supplies logging, the event sender and the service registry.
 */
public interface ServiceProvider {

  LogProvider getLogProvider();

  EventSender getEventSender();

  ServiceRegistry getServiceRegistry();

}
