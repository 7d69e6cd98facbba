/*
 * Stand-in for the AppLovin MAX SDK's MaxRewardedAd: one instance per ad unit; loads fill from
 * MaxFillTable, and showing calls displayed, rewarded ("coins", 1) then hidden, all on the main
 * looper. The getters of extra parameters and of the last custom data are the stand-in's own, for
 * the host to read what the SDK set.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public final class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final FullscreenAdStandIn ad;

    private MaxRewardedAd(String adUnitId) {
        ad = new FullscreenAdStandIn(adUnitId, true);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, AppLovinSdk sdk, Activity activity) {
        return instances.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public String getAdUnitId() {
        return ad.getAdUnitId();
    }

    public boolean isReady() {
        return ad.isReady();
    }

    public void setListener(MaxRewardedAdListener listener) {
        ad.setListener(listener);
    }

    public void setExtraParameter(String key, String value) {
        ad.setExtraParameter(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        ad.setLocalExtraParameter(key, value);
    }

    public void loadAd() {
        ad.load();
    }

    public void showAd(String placement, String customData, Activity activity) {
        ad.show(customData);
    }

    public String getExtraParameter(String key) {
        return ad.getExtraParameter(key);
    }

    public Object getLocalExtraParameter(String key) {
        return ad.getLocalExtraParameter(key);
    }

    public String getLastCustomData() {
        return ad.getLastCustomData();
    }
}
