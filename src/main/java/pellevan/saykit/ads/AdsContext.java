package pellevan.saykit.ads;

/**
 * Supplies config, logging, time source, preferences and task scope for ads.
 */
public interface AdsContext {

  ConfigStore getConfigStore();

  LogProvider getLogProvider();

  TimeSource getTimeSource();

  SdkPreferences getPreferences();

  TaskScope getTaskScope();

}
