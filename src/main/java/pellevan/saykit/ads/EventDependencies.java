/*
 * Gathers, behind getters, the sources an event's JSON is built from: ids, settings, clocks,
 * session and play time, and the EventQueue that a built event goes to.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;

/**
 * Sources an event JSON is built from, and the queue it goes to.
 */
public interface EventDependencies {
    OverrideConfig getOverrideConfig();

    EventQueue getEventQueue();

    PlayerIdHolder getPlayerIdHolder();

    LogProvider getLogger();

    Settings getSettings();

    PlayingTimeStore getPlayingTimeStore();

    AppInfo getAppInfo();

    CurrentDateTime getCurrentDateTime();

    DeviceIdProvider getDeviceIdProvider();

    IdfaProvider getIdfaProvider();

    SdkVersionProvider getSdkVersionProvider();

    EdidProvider getEdidProvider();

    TotalTimeProvider getTotalTimeProvider();

    DeviceInfoProvider getDeviceInfoProvider();

    /**
     * Numbers each event name on its own. Two events of one name get 1 and then 2, while another
     * name starts again at 1.
     */
    SequenceCounter getSequenceCounter();

    EventTypes getEventTypes();

    SessionProvider getSessionProvider();
}
