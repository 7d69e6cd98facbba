/*
 * Stand-in for the AppLovin MAX SDK's MaxInterstitialAdapterListener: how a mediation adapter tells
 * MAX that its interstitial loaded or failed to load.
 */
package com.applovin.mediation.adapter.listeners;

import android.os.Bundle;

import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxInterstitialAdapterListener {
    void onInterstitialAdLoaded(Bundle extraInfo);

    void onInterstitialAdLoadFailed(MaxAdapterError error);
}
