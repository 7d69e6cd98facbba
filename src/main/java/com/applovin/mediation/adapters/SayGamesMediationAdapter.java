/*
 * The SDK's own MAX mediation adapter for its ad network, SayPromo: MAX calls it to load an interstitial and to collect a
 * bidding signal, and it reports back to MAX's adapter listeners through InterstitialLoadCallback and
 * SignalCollectionCallback.
 */
package com.applovin.mediation.adapters;

import android.content.Context;
import android.os.Bundle;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;

import pellevan.saykit.ads.InterstitialLoadCallback;
import pellevan.saykit.ads.SayPromoAdHolder;
import pellevan.saykit.ads.SignalCollectionCallback;
import pellevan.saypromo.SayPromo;
import pellevan.saypromo.SayPromoAd;
import pellevan.saypromo.SayPromoAdLoadError;

public class SayGamesMediationAdapter {
    /**
     * The interstitial SayPromo loaded last, held until it is shown.
     */
    public SayPromoAdHolder loadedAd;

    /**
     * Loads a SayPromo interstitial for the ad unit; the result reaches MAX's listener.
     */
    public void loadInterstitialAd(String adUnitId, MaxInterstitialAdapterListener listener) {
        SayPromoAd ad = SayPromo.loadInterstitial(adUnitId, new InterstitialLoadCallback(listener, this));
        if (ad != null) {
            loadedAd = new SayPromoAdHolder(ad);
        }
    }

    /**
     * Collects SayPromo's bidding token; it reaches MAX's listener as the signal.
     */
    public void collectSignal(Context context, MaxSignalCollectionListener listener) {
        SayPromo.collectToken(context, new SignalCollectionCallback(listener));
    }

    /**
     * The extra info MAX gets with a loaded ad: the ad unit it came from.
     */
    public static Bundle a(SayGamesMediationAdapter adapter, String adUnitId) {
        Bundle extraInfo = new Bundle();
        extraInfo.putString("ad_unit_id", adUnitId);
        return extraInfo;
    }

    /**
     * SayPromo's load error as MAX's adapter error: the same code and message.
     */
    public static MaxAdapterError a(SayGamesMediationAdapter adapter, SayPromoAdLoadError error) {
        return new MaxAdapterError(error.getCode(), error.getMessage());
    }
}
