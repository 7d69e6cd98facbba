/*
 * Consumes ad events from a flow and turns each into updates of RewardedAdManager's shared static
 * state, revenue records in the bid cache, and analytics events. emit dispatches on the event's
 * type. Branches that call suspending RewardedAdManager handlers hand COROUTINE_SUSPENDED back
 * unchanged, so the coroutine resumes there later. Other handled events return Unit. The collector
 * keeps no state of its own, so the single INSTANCE can be shared.
 */
package pellevan.saykit.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.FlowCollector;

public final class AdsEventCollector implements FlowCollector {
  public final static AdsEventCollector INSTANCE = new AdsEventCollector();

  @Override
  public final Object emit(Object value, Continuation continuation) {
    // Casting here means any value that is not an AdEvent fails with ClassCastException before
    // dispatch.
    AdEvent adEvent = (AdEvent) value;
    Object result;
    if (adEvent instanceof RewardedLoadStartedEvent) {
      RewardedAdManager.loadCount++;
    } else if (adEvent instanceof AdLoadFailedEvent) {
      AdLoadFailedEvent rewardedLoadFailedEvent = (AdLoadFailedEvent) adEvent;
      // Handing back COROUTINE_SUSPENDED lets the flow wait for onLoadFailed to finish before the
      // next event is collected.
      result = RewardedAdManager.INSTANCE.onLoadFailed(rewardedLoadFailedEvent.error, rewardedLoadFailedEvent.ad, (Continuation<? super Unit>) continuation);
      if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
        return result;
      }
    } else if (adEvent instanceof RewardedShownEvent) {
      RewardedShownEvent rewardedShownEvent = (RewardedShownEvent) adEvent;
      RewardedAdManager rewardedAdHandler = RewardedAdManager.INSTANCE;
      result = RewardedAdManager.onShown(rewardedAdHandler, rewardedShownEvent.ad, rewardedShownEvent.loadedAd, (Continuation<? super Unit>) continuation);
      if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
        return result;
      }
    } else if (adEvent instanceof AdHiddenEvent) {
      RewardedAdManager rewardedAdHandler = RewardedAdManager.INSTANCE;
      result = RewardedAdManager.onHidden(rewardedAdHandler, ((AdHiddenEvent) adEvent).ad, (Continuation<? super Unit>) continuation);
      if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
        return result;
      }
    } else if (adEvent instanceof AdDisplayFailedEvent) {
      // The flags are set before resetState, so they already reflect the failure when the reset
      // runs.
      RewardedAdManager.rewardFailed = true;
      RewardedAdManager.rewardReady = false;
      Locator.logger.getValue().log("AdsManager.OnRewardedFailedEvent");
      RewardedAdManager.resetState();
    } else if (adEvent instanceof AdLoadedEvent) {
      AdLoadedEvent rewardedLoadedEvent = (AdLoadedEvent) adEvent;
      RewardedAdManager rewardedAdHandler = RewardedAdManager.INSTANCE;
      LoadedAd loadedAd = rewardedLoadedEvent.ad;
      // The network name stored is that of the best ad the loader holds, chosen by
      // LoadedAd.COMPARATOR; maxWithOrNull gives null for an empty list.
      LoadedAd bestAd = CollectionsKt.maxWithOrNull(((RewardedAdLoader) Locator.rewardedLoader.getValue()).collectLoadedAds(), LoadedAd.COMPARATOR);
      MaxAd bestMaxAd;
      String networkName;
      // Falls back to the ad just loaded when there is no best ad, it has no MaxAd, or that MaxAd
      // reports no network name.
      if (bestAd == null || (bestMaxAd = bestAd.maxAd) == null || (networkName = bestMaxAd.getNetworkName()) == null) {
        networkName = loadedAd.maxAd.getNetworkName();
      }
      RewardedAdManager.networkName = networkName;
      RewardedState state = (RewardedState) RewardedAdManager.getRewardedState();
      state.markLoaded(AdType.Rewarded);
      // Index and attempts are read after markLoaded, so any change it makes to them is included
      // in the revenue record and the event.
      int index = ((RewardedState) RewardedAdManager.getRewardedState()).index.value;
      int attempts = ((RewardedState) RewardedAdManager.getRewardedState()).attempts;
      BidCache bidCache = (BidCache) RewardedAdManager.getAdsConfig();
      // Passes false in the slot where the reload branch passes true.
      bidCache.recordRevenue(AdType.Rewarded, loadedAd.maxAd.getNetworkName(), loadedAd.maxAd.getRevenue(), loadedAd.fill, loadedAd.position, loadedAd.isHeaderBidding(), false, index, attempts);
      int now = (int) Clock.now();
      String adInfo = AdInfoFormatter.format(loadedAd.maxAd, false, false, loadedAd.fill, loadedAd.floorType.name(), null, loadedAd.isHeaderBidding(), loadedAd.adUnitId, null, null, Integer.valueOf(index), Integer.valueOf(attempts), null, null, 52467);
      // Header-bidding ads report load time minus request time in whole seconds. Others report now
      // minus RewardedAdManager.startTime, both as ints, e.g. 107 - 100 = 7.
      int time = loadedAd.isHeaderBidding() ? (int) Durations.getInWholeSeconds_impl(Durations.minus_LRDsOJo(loadedAd.getLoadTime(), loadedAd.getRequestTime())) : now - RewardedAdManager.startTime;
      // Flags 3550 keep only value and extra1, so the event carries time and adInfo; every other
      // optional argument is reset to false, null or 0.
      AnalyticsEvents.sendEvent(RewardedAdManager.getEventSender(), "rewarded_loaded", false, false, null, null, time, 0, 0, 0, adInfo, null, null, 3550);
      // Only non-header-bidding loads schedule a retry and may send a waterfall report.
      if (!loadedAd.isHeaderBidding()) {
        RewardedAdManager.scheduleRetry();
      }
      if (!loadedAd.isHeaderBidding()) {
        ((RemoteConfigHolder) Locator.settings.getValue()).getClass();
        // The settings holder above is only dereferenced; the value comes from
        // RemoteConfigManager.config, and only check values 3, 4 and 5 send the waterfall.
        int waterfall_check = RemoteConfigManager.config.getRuntime().getWaterfall_check();
        if (waterfall_check == 3 || waterfall_check == 4 || waterfall_check == 5) rewardedAdHandler.sendWaterfall("sk_rewarded_waterfall", loadedAd.maxAd);
      }
    } else if (adEvent instanceof AdDisplayedEvent) {
      AdDisplayedEvent rewardedDisplayedEvent = (AdDisplayedEvent) adEvent;
      MaxAd maxAd = rewardedDisplayedEvent.ad;
      result = RewardedAdManager.onAdDisplayed(AdInfoFormatter.format(maxAd, false, false, null, null, null, null, maxAd.getAdUnitId(), null, null, null, null, null, null, 0xFCF3), (Continuation<? super Unit>) continuation);
      // Any non-suspended result becomes Unit, so only a suspension marker leaves this branch
      // early.
      if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
        result = Unit.INSTANCE;
      }
      if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
        return result;
      }
    } else if (adEvent instanceof RewardedReceivedEvent) {
      RewardedReceivedEvent rewardedReceivedEvent = (RewardedReceivedEvent) adEvent;
      LoadedAd loadedAd = rewardedReceivedEvent.ad;
      String adInfo = AdInfoFormatter.format(loadedAd.maxAd, false, false, loadedAd.fill, loadedAd.floorType.name(), null, Boolean.valueOf(loadedAd.isHeaderBidding()), loadedAd.adUnitId, null, null, null, null, null, null, 64755);
      RewardedAdManager.showRewardedCompleted = true;
      // Flags 3454 reset everything except value2 and extra1; value2 is 0 here, so only adInfo
      // goes out.
      AnalyticsEvents.sendEvent(RewardedAdManager.getEventSender(), "rewarded_received", false, false, null, null, 0, 0, 0, 0, adInfo, null, null, 3454);
    } else if (adEvent instanceof AdReloadedEvent) {
      AdReloadedEvent rewardedReloadedEvent = (AdReloadedEvent) adEvent;
      LoadedAd previous = rewardedReloadedEvent.previousAd;
      LoadedAd current = rewardedReloadedEvent.ad;
      LoadedAd bestAd = CollectionsKt.maxWithOrNull(((RewardedAdLoader) Locator.rewardedLoader.getValue()).collectLoadedAds(), LoadedAd.COMPARATOR);
      MaxAd bestMaxAd;
      String networkName;
      if (bestAd == null || (bestMaxAd = bestAd.maxAd) == null || (networkName = bestMaxAd.getNetworkName()) == null) {
        networkName = current.maxAd.getNetworkName();
      }
      RewardedAdManager.networkName = networkName;
      // This branch does not call markLoaded, so index and attempts are read as they stand.
      int index = ((RewardedState) RewardedAdManager.getRewardedState()).index.value;
      int attempts = ((RewardedState) RewardedAdManager.getRewardedState()).attempts;
      BidCache bidCache = (BidCache) RewardedAdManager.getAdsConfig();
      bidCache.recordRevenue(AdType.Rewarded, current.maxAd.getNetworkName(), current.maxAd.getRevenue(), current.fill, current.position, current.isHeaderBidding(), true, index, attempts);
      String adInfo = AdInfoFormatter.format(current.maxAd, false, false, current.fill, current.floorType.name(), null, current.isHeaderBidding(), current.adUnitId, null, null, null, null, null, null, 64755);
      String adInfo2 = previous == null ? null : AdInfoFormatter.format(previous.maxAd, false, false, previous.fill, previous.floorType.name(), null, previous.isHeaderBidding(), previous.adUnitId, null, null, null, null, null, null, 64755);

      // Seconds since the previous ad loaded, measured by the shared time differ, or 0 when there
      // was no previous ad.
      int diff = previous == null ? 0 : (int) Durations.getInWholeSeconds_impl(Locator.timeDiffer.getValue().getDiff_wmV0flA(previous.getLoadTime()));
      // Flags 2462 keep value, value1, extra1 and extra2: the constant 1, the age in seconds, the
      // new ad's info and the previous ad's info, which is null if there was none.
      AnalyticsEvents.sendEvent(RewardedAdManager.getEventSender(), "rewarded_reloaded", false, false, null, null, 1, diff, 0, 0, adInfo, adInfo2, null, 2462);
    } else if (adEvent instanceof AdReloadFailedEvent) {
      AdReloadFailedEvent rewardedReloadFailedEvent = (AdReloadFailedEvent) adEvent;
      MaxError maxError = rewardedReloadFailedEvent.error;
      LoadedAd loadedAd = rewardedReloadFailedEvent.ad;
      int diff = (int) Durations.getInWholeSeconds_impl(Locator.timeDiffer.getValue().getDiff_wmV0flA(loadedAd.getLoadTime()));
      String adInfo = AdInfoFormatter.format(loadedAd.maxAd, false, false, loadedAd.fill, loadedAd.floorType.name(), null, loadedAd.isHeaderBidding(), loadedAd.adUnitId, null, null, null, null, null, null, 64755);
      // Uses the same flags as the reloaded event, with the error text in extra1 and the failed
      // ad's info in extra2.
      AnalyticsEvents.sendEvent(RewardedAdManager.getEventSender(), "rewarded_reload_failed", false, false, null, null, 1, diff, 0, 0, maxError.toString(), adInfo, null, 2462);
    } else if (!(adEvent instanceof RewardedDismissedEvent)) {
      throw new NoWhenBranchMatchedException();
    }

    return Unit.INSTANCE;
  }
}
