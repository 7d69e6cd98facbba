package pellevan.saykit.ads;

/**
 * Supplies the load trigger, mediation, logging, event sender, reporter and request factory.
 */
public interface AdsRuntime {

  LoadTrigger getLoadTrigger();

  MediationHolder getMediation();

  LogProvider getLogProvider();

  EventSender getEventSender();

  Reporter getReporter();

  RequestFactory getRequestFactory();

}
