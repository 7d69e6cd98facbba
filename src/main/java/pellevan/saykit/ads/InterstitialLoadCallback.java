/*
 * Adapts SayPromo interstitial load results to an AppLovin MAX interstitial adapter listener. On
 * success the listener gets onInterstitialAdLoaded with the Bundle that SayGamesMediationAdapter.a
 * builds from the adapter and ad unit id. On error it gets onInterstitialAdLoadFailed with what
 * the error overload of a returns for the SayPromo error.
 */
package pellevan.saykit.ads;

import android.os.Bundle;

import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapters.SayGamesMediationAdapter;

import org.jetbrains.annotations.NotNull;

import pellevan.saypromo.SayPromoAdLoadCallback;
import pellevan.saypromo.SayPromoAdLoadError;

public final class InterstitialLoadCallback implements SayPromoAdLoadCallback {
    @NotNull
    public final MaxInterstitialAdapterListener listener;

    @NotNull
    public final SayGamesMediationAdapter adapter;

    public InterstitialLoadCallback(MaxInterstitialAdapterListener listener, SayGamesMediationAdapter adapter) {
        this.listener = listener;
        this.adapter = adapter;
    }

    @Override
    public final void onSuccess(@NotNull String adUnitId) {
        Bundle extraInfo = SayGamesMediationAdapter.a(adapter, adUnitId);
        listener.onInterstitialAdLoaded(extraInfo);
    }

    @Override
    public final void onError(@NotNull SayPromoAdLoadError error) {
        listener.onInterstitialAdLoadFailed(SayGamesMediationAdapter.a(adapter, error));
    }

}
