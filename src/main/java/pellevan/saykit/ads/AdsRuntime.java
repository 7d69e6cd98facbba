package pellevan.saykit.ads;

/**
 * Supplies the load trigger, mediation, logging, time source, reporter and request factory.
 */
public interface AdsRuntime {

  LoadTrigger getLoadTrigger();

  MediationHolder getMediation();

  LogProvider getLogProvider();

  TimeSource getTimeSource();

  Reporter getReporter();

  RequestFactory getRequestFactory();

}
