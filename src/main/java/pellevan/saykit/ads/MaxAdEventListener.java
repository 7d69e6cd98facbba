/*
 * Turns AppLovin MAX ad callbacks into typed events sent to a coroutine channel and keeps a
 * PlatformImpl's loaded-ad state in step. Each event uses the loader's stored loadedAd when it has
 * one, and otherwise the callback's MaxAd converted with buildLoadedAd. trySend never suspends, so
 * each callback returns at once.
 */
package pellevan.saykit.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import kotlinx.coroutines.channels.ProducerScope;

import org.jetbrains.annotations.NotNull;

public final class MaxAdEventListener implements MaxAdListener {
    @NotNull
    public final PlatformImpl loader;

    @NotNull
    public final ProducerScope scope;

    public MaxAdEventListener(PlatformImpl loader, ProducerScope scope) {
        this.loader = loader;
        this.scope = scope;
    }

    @Override
    public void onAdClicked(@NotNull MaxAd ad) {
        AdClickedEvent event = new AdClickedEvent(ad);
        Channels.trySend(scope, event);
    }

    @Override
    public void onAdDisplayFailed(@NotNull MaxAd ad, @NotNull MaxError error) {
        AdDisplayFailedEvent event = new AdDisplayFailedEvent(error, loader.loadedAd != null ? loader.loadedAd : loader.buildLoadedAd(ad));
        // reset runs before the event is sent, so the loader is already cleared when a receiver
        // handles the failure.
        loader.reset();
        Channels.trySend(scope, event);
    }

    @Override
    public void onAdDisplayed(@NotNull MaxAd ad) {
        AdDisplayedEvent event = new AdDisplayedEvent(loader.loadedAd != null ? loader.loadedAd : loader.buildLoadedAd(ad), loader.placement);
        Channels.trySend(scope, event);
    }

    @Override
    public void onAdHidden(@NotNull MaxAd ad) {
        AdHiddenEvent event = new AdHiddenEvent(loader.loadedAd != null ? loader.loadedAd : loader.buildLoadedAd(ad));
        Channels.trySend(scope, event);
        // Cleared only after sending, so the hidden event still carries the stored ad.
        loader.loadedAd = null;
    }

    @Override
    public void onAdLoadFailed(@NotNull String adUnitId, @NotNull MaxError error) {
        LoadedAd loadedAd = loader.loadedAd;
        // When an ad is still stored, the failure goes to sendReloadFailure instead of
        // onLoadFailed and the plain AdLoadFailedEvent.
        if (loadedAd != null) {
            loader.sendReloadFailure(scope, error, loadedAd);
        } else {
            loader.onLoadFailed(error);
            AdLoadFailedEvent event = new AdLoadFailedEvent(error);
            Channels.trySend(scope, event);
        }
    }

    @Override
    public void onAdLoaded(@NotNull MaxAd ad) {
        // onLoaded runs before the event is built, so any loadedAd it stores is the one sent.
        loader.onLoaded(ad);
        AdLoadedEvent event = new AdLoadedEvent(loader.loadedAd != null ? loader.loadedAd : loader.buildLoadedAd(ad));
        Channels.trySend(scope, event);
    }

}
