package pellevan.saykit.ads;

/**
 * Supplies config, logging, event sender, preferences and task scope for ads.
 */
public interface AdsContext {

  ConfigStore getConfigStore();

  LogProvider getLogProvider();

  EventSender getEventSender();

  SdkPreferences getPreferences();

  TaskScope getTaskScope();

}
