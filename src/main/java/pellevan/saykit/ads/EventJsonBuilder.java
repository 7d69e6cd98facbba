/*
 * Builds one analytics event as a JSON object and hands it to the event queue. trackEvent combines
 * device identifiers, SDK version, a per-event sequence number, session and time, and the app
 * version from buildVersion. It adds the caller's params and strings plus stored currency, level
 * and playing time, then logs the JSON and sends it. Every other getter forwards to the
 * SdkDependencies passed in, so this object shares all its state with that delegate.
 */
package pellevan.saykit.ads;

import com.google.gson.JsonObject;

import kotlin.time.Duration;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.util.StringKt;

public final class EventJsonBuilder implements EventComponents, EventDependencies {
    public final EventDependencies delegate;

    public EventJsonBuilder(SdkDependencies sdkDependencies) {
        this.delegate = sdkDependencies;
    }

    /**
     * Appends the analytic segment to the app version name when the segment is positive. The
     * override value wins unless it is negative; only then is the remote config segment read.
     * Example: version name 2.4, override -1 and remote segment 3 give 2.4.3, while override 0
     * gives plain 2.4 without consulting remote config.
     */
    public final String buildVersion() {
        int overrideAnalyticSegment =
                ((OverrideConfigImpl) this.delegate.getOverrideConfig()).config.getOverrideAnalyticSegment();
        if (overrideAnalyticSegment < 0) {
            ((RemoteConfigHolder) this.delegate.getSettings()).getClass();
            overrideAnalyticSegment =
                    RemoteConfigManager.config
                            .getRuntime()
                            .getSegment();
        }
        return overrideAnalyticSegment > 0
                ? this.delegate.getAppInfo().getVersion().getName()
                        + '.'
                        + overrideAnalyticSegment
                : this.delegate.getAppInfo().getVersion().getName();
    }

    /**
     * Each getter below forwards to the delegate without caching, so every call reads whatever the
     * delegate returns at that moment.
     */
    @Override
    public final OverrideConfig getOverrideConfig() {
        return this.delegate.getOverrideConfig();
    }

    @Override
    public final EventQueue getEventQueue() {
        return this.delegate.getEventQueue();
    }

    @Override
    public final PlayerIdHolder getPlayerIdHolder() {
        return this.delegate.getPlayerIdHolder();
    }

    @Override
    public final LogProvider getLogger() {
        return this.delegate.getLogger();
    }

    @Override
    public final Settings getSettings() {
        return this.delegate.getSettings();
    }

    @Override
    public final PlayingTimeStore getPlayingTimeStore() {
        return this.delegate.getPlayingTimeStore();
    }

    @Override
    public final AppInfo getAppInfo() {
        return this.delegate.getAppInfo();
    }

    @Override
    public final CurrentDateTime getCurrentDateTime() {
        return this.delegate.getCurrentDateTime();
    }

    @Override
    public final DeviceIdProvider getDeviceIdProvider() {
        return this.delegate.getDeviceIdProvider();
    }

    @Override
    public final IdfaProvider getIdfaProvider() {
        return this.delegate.getIdfaProvider();
    }

    @Override
    public final SdkVersionProvider getSdkVersionProvider() {
        return this.delegate.getSdkVersionProvider();
    }

    @Override
    public final EdidProvider getEdidProvider() {
        return this.delegate.getEdidProvider();
    }

    @Override
    public final TotalTimeProvider getTotalTimeProvider() {
        return this.delegate.getTotalTimeProvider();
    }

    @Override
    public final DeviceInfoProvider getDeviceInfoProvider() {
        return this.delegate.getDeviceInfoProvider();
    }

    @Override
    public final SequenceCounter getSequenceCounter() {
        return this.delegate.getSequenceCounter();
    }

    @Override
    public final EventTypes getEventTypes() {
        return this.delegate.getEventTypes();
    }

    @Override
    public final SessionProvider getSessionProvider() {
        return this.delegate.getSessionProvider();
    }

    /**
     * Clamps params to zero and above, fills a null session or time from the session provider and
     * the clock, and marks the event important when the caller says so or EventTypes lists its
     * name. Reading the playing time here also makes the tracker add the time since its last tick
     * and persist it.
     */
    public final void trackEvent(long param1, long param2, long param3, long param4, String event, String extra,
            String extra2, String tag, String session, String time, boolean instant, boolean important) {
        JsonObject object = new JsonObject();
        object.addProperty("device_id", ((DeviceIdProviderImpl) delegate.getDeviceIdProvider()).getDeviceId());
        object.addProperty("device_name", ((DeviceInfoProviderImpl) delegate.getDeviceInfoProvider()).getDeviceName());
        object.addProperty("device_os", ((DeviceInfoProviderImpl) delegate.getDeviceInfoProvider()).getDeviceOs());
        object.addProperty("idfa", ((IdfaProviderImpl) delegate.getIdfaProvider()).getIdfa());
        object.addProperty("saykit",
                Integer.valueOf(((SdkVersionProviderImpl) delegate.getSdkVersionProvider()).getSdkVersion()));
        // The sequence value is requested per event name from the counter shared through the
        // delegate.
        object.addProperty("sequence", Integer.valueOf(delegate.getSequenceCounter().nextSequence(event)));
        object.addProperty("session", session == null ? delegate.getSessionProvider().getSessionId() : session);
        object.addProperty("time", time == null ? delegate.getCurrentDateTime().getValue() : time);
        object.addProperty("version", buildVersion());
        JsonUtils.addOptional(object, "edid", ((EdidProviderImpl) delegate.getEdidProvider()).getEdid());
        object.addProperty("event", event);
        // Negative params become 0; for example, param1 -7 is sent as 0, while 12 stays 12.
        object.addProperty("param1", Long.valueOf(Math.max(param1, 0L)));
        object.addProperty("param2", Long.valueOf(Math.max(param2, 0L)));
        object.addProperty("param3", Long.valueOf(Math.max(param3, 0L)));
        object.addProperty("param4", Long.valueOf(Math.max(param4, 0L)));
        object.addProperty("extra", StringKt.getOrEmpty(extra));
        object.addProperty("extra2", StringKt.getOrEmpty(extra2));
        object.addProperty("tag", StringKt.getOrEmpty(tag));
        object.addProperty("hcurrency", Long.valueOf(((StoredAnalyticsState) delegate.getPlayingTimeStore()).getCurrencyHard()));
        object.addProperty("scurrency", Long.valueOf(((StoredAnalyticsState) delegate.getPlayingTimeStore()).getCurrencySoft()));
        object.addProperty("level", Integer.valueOf(((StoredAnalyticsState) delegate.getPlayingTimeStore()).getAnalyticLevel()));
        // Total playing time is taken in whole seconds and narrowed with MathUtils.toInt;
        // getTotalTime first folds in the time since the tracker's last tick and stores it.
        object.addProperty("ptime", Integer.valueOf(MathUtils.toInt(Durations.getInWholeSeconds_impl(
                ((PlayingTimeTracker) delegate.getTotalTimeProvider()).getTotalTime()))));
        JsonUtils.addOptional(object, "player_id", ((PlayerIdHolderImpl) delegate.getPlayerIdHolder()).getPlayerId());
        // The JSON text is built only after all properties are set, so the logged string and the
        // queued string are identical.
        String json = object.toString();
        LogProvider logger = delegate.getLogger();
        String message = "[EventsQueue] event=" + event + ", json=" + json;
        ((Logger) logger).log(message);
        EventQueue queue = delegate.getEventQueue();
        // A caller flag of true gives true without consulting EventTypes; otherwise the result is
        // EventTypes.isImportant(event).
        boolean isImportant;
        if (!important) {
            delegate.getEventTypes().getClass();
            if (!EventTypes.isImportant(event)) {
                isImportant = false;
            } else {
                isImportant = true;
            }
        } else {
            isImportant = true;
        }
        queue.send(instant, isImportant, json);
    }
}
