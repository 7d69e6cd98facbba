package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;

/**
 * What the lifecycle wrapper takes from the container.
 */
public interface SdkContext {
    CoroutineScope getScope();

    LogProvider getLogProvider();

    Settings getSettings();

    SdkStorage getSdkStorage();

    EventSender getEventSender();
}
