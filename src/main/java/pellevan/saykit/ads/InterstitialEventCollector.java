/*
 * Updates InterstitialManager's static state and sends analytics for each interstitial lifecycle
 * event from one flow. A reset marks loading as started and starts a session. A load picks the
 * network name, records revenue and reports load time; for waterfall ads it also resets state and
 * may send the waterfall. A reload reports the new and previous ads, and a reload failure reports
 * the error and the time since the failed ad loaded. The shared instance keeps no fields, so all
 * state lives in InterstitialManager.
 */
package pellevan.saykit.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class InterstitialEventCollector implements FlowCollector<AdEvent> {
    /**
     * Holds no state, so a single shared instance serves every collection.
     */
    public static final InterstitialEventCollector instance = new InterstitialEventCollector();

    @Override
    public final Object emit(AdEvent adEvent, Continuation<? super Unit> continuation) {
        // The flags are set first: loading begins and any earlier load failure is cleared before
        // onSessionStart runs.
        if (adEvent instanceof ResetEvent) {
            InterstitialManager.isLoading = true;
            InterstitialManager.isLoadFailed = false;
            InterstitialManager.onSessionStart();

        } else if (adEvent instanceof LoadedEvent) {
            InterstitialManager manager = InterstitialManager.instance;
            LoadedEvent loadedEvent = (LoadedEvent) adEvent;
            LoadedAd ad = loadedEvent.loaded;
            // The reported network comes from the highest ad under LoadedAd.ORDER among those the
            // loader holds, not necessarily from this event's ad. This ad's network is used only
            // when that list is empty, or when the best ad or its network name is null.
            LoadedAd bestAd = CollectionsKt.maxWithOrNull(
                    ((InterstitialLoader) InterstitialManager.getLoader()).collectLoadedAds(),
                    LoadedAd.ORDER);
            MaxAd bestMaxAd;
            String networkName;
            if (bestAd == null || (bestMaxAd = bestAd.ad) == null
                    || (networkName = bestMaxAd.getNetworkName()) == null) {
                networkName = ad.ad.getNetworkName();
            }
            InterstitialManager.networkName = networkName;
            ((AdSettingsImpl) InterstitialManager.getSettings()).setAdType(AdType.Interstitial);
            // Waterfall size and current position are read once and shared by the revenue record
            // and the info string.
            Waterfall waterfall = ((AdSettingsImpl) InterstitialManager.getSettings()).waterfall;
            int count = waterfall.count;
            // The revenue record matches the reload branch except for its seventh argument, which
            // is false here and true there.
            int position = ((AdSettingsImpl) InterstitialManager.getSettings()).position;
            ((BidCache) InterstitialManager.getAdsConfig()).recordRevenue(
                    AdType.Interstitial,
                    ad.ad.getNetworkName(),
                    ad.ad.getRevenue(),
                    ad.price,
                    ad.position,
                    ad.isBidding(),
                    false,
                    count,
                    position);
            // Clock.now() is cast to int so it can be subtracted from InterstitialManager.baseTime
            // for waterfall load times.
            int now = (int) Clock.now();
            String info = AdInfoFormatter.format(
                            ad.ad,
                            false,
                            false,
                            ad.price,
                            ad.floorType.name(),
                            null,
                            Boolean.valueOf(ad.isBidding()),
                            ad.adUnitId,
                            null,
                            null,
                            Integer.valueOf(count),
                            Integer.valueOf(position),
                            null,
                            null,
                            0xCCF3);
            // Bidding ads report load time minus start time in whole seconds; for example, start
            // 2.0 s and load 5.7 s give 3. Waterfall ads report now minus baseTime; for example,
            // 107 - 100 = 7.
            int duration;
            if (ad.isBidding()) {
                duration = (int) Durations.getInWholeSeconds_impl(
                        Durations.minus_LRDsOJo(ad.getLoadTime(), ad.getStartTime()));
            } else {
                duration = now - InterstitialManager.baseTime;
            }
            AnalyticsEvents.sendEvent(
                    InterstitialManager.getEventLogger(),
                    "interstitial_loaded",
                    false,
                    false,
                    null,
                    null,
                    duration,
                    0,
                    0,
                    0,
                    info,
                    null,
                    null,
                    0xDDE);
            // For waterfall ads, resetState runs only after the duration has been computed and the
            // event sent.
            if (!ad.isBidding()) {
                InterstitialManager.resetState();
            }
            // The waterfall is sent only for waterfall ads, and only when the remote
            // waterfall_check setting is 2, 4 or 5; any other value, including 0, skips it.
            if (!ad.isBidding()) {
                ((RemoteConfigHolder) Locator.settings.getValue()).getClass();
                int waterfallCheck = RemoteConfigManager.config
                        .getRuntime()
                        .getWaterfall_check();
                if (waterfallCheck == 2
                        || waterfallCheck == 4
                        || waterfallCheck == 5) {
                    manager.sendWaterfall("sk_interstitial_waterfall", ad.ad);
                }
            }

        } else if (adEvent instanceof ReloadedEvent) {
            // A reload carries the ad being replaced, which may be null, and the new current ad,
            // which is dereferenced without a check.
            ReloadedEvent reloadedEvent = (ReloadedEvent) adEvent;
            LoadedAd previous = reloadedEvent.previous;
            LoadedAd current = reloadedEvent.current;
            // The network name is chosen as in the load branch, falling back to the current ad.
            LoadedAd bestAd =
                    CollectionsKt.maxWithOrNull(
                        ((InterstitialLoader) InterstitialManager.getLoader())
                                .collectLoadedAds(),
                            LoadedAd.ORDER);
            MaxAd bestMaxAd;
            String networkName;
            if (bestAd == null || (bestMaxAd = bestAd.ad) == null
                    || (networkName = bestMaxAd.getNetworkName()) == null) {
                networkName = current.ad.getNetworkName();
            }
            InterstitialManager.networkName = networkName;
            Waterfall waterfall = ((AdSettingsImpl) InterstitialManager.getSettings()).waterfall;
            int count = waterfall.count;
            int position = ((AdSettingsImpl) InterstitialManager.getSettings()).position;
            ((BidCache) InterstitialManager.getAdsConfig()).recordRevenue(
                    AdType.Interstitial,
                    current.ad.getNetworkName(),
                    current.ad.getRevenue(),
                    current.price,
                    current.position,
                    current.isBidding(),
                    true,
                    count,
                    position);
            // Unlike in the load branch, neither info string carries waterfall count or position,
            // though both values still go to the revenue record.
            String info = AdInfoFormatter.format(
                            current.ad,
                            false,
                            false,
                            current.price,
                            current.floorType.name(),
                            null,
                            Boolean.valueOf(current.isBidding()),
                            current.adUnitId,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            0xFCF3);
            String previousInfo =
                    previous != null
                            ? AdInfoFormatter.format(
                                            previous.ad,
                                            false,
                                            false,
                                            previous.price,
                                            previous.floorType.name(),
                                            null,
                                            Boolean.valueOf(previous.isBidding()),
                                            previous.adUnitId,
                                            null,
                                            null,
                                            null,
                                            null,
                                            null,
                                            null,
                                            0xFCF3)
                            : null;
            // The first numeric value is fixed at 1. The second is the previous ad's age in whole
            // seconds from timeDiffer; for example, an ad loaded 40.8 s ago gives 40. With no
            // previous ad the age is 0 and its info is null.
            AnalyticsEvents.sendEvent(
                    InterstitialManager.getEventLogger(),
                    "interstitial_reloaded",
                    false,
                    false,
                    null,
                    null,
                    1,
                    previous != null
                            ? (int) Durations.getInWholeSeconds_impl(
                                    Locator.timeDiffer.getValue()
                                            .getDiff_wmV0flA(previous.getLoadTime()))
                            : 0,
                    0,
                    0,
                    info,
                    previousInfo,
                    null,
                    0x99E);

        } else if (adEvent instanceof LoadFailedEvent) {
            // A reload failure must carry the ad that failed, since its load time and details are
            // dereferenced without a null check.
            LoadFailedEvent failedEvent = (LoadFailedEvent) adEvent;
            MaxError maxError = failedEvent.error;
            LoadedAd errorAd = failedEvent.loaded;
            // Elapsed time is the whole seconds since that ad's load time, truncated the same way
            // as the reload age.
            int elapsedTime = (int) Durations.getInWholeSeconds_impl(
                    Locator.timeDiffer.getValue()
                            .getDiff_wmV0flA(errorAd.getLoadTime()));
            String info = AdInfoFormatter.format(
                            errorAd.ad,
                            false,
                            false,
                            errorAd.price,
                            errorAd.floorType.name(),
                            null,
                            Boolean.valueOf(errorAd.isBidding()),
                            errorAd.adUnitId,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            0xFCF3);
            // The error's toString goes in the first string slot and the failed ad's info in the
            // second.
            AnalyticsEvents.sendEvent(
                    InterstitialManager.getEventLogger(),
                    "interstitial_reload_failed",
                    false,
                    false,
                    null,
                    null,
                    1,
                    elapsedTime,
                    0,
                    0,
                    maxError.toString(),
                    info,
                    null,
                    0x99E);
        }
        // Any other event type falls through with no effect; every path returns Unit and never
        // suspends.
        return Unit.INSTANCE;
    }
}
