/*
 * Part of the AppLovin MAX stand-in: the load and show behaviour that MaxInterstitialAd and
 * MaxRewardedAd share. Loads fill from MaxFillTable; every callback is posted to the main looper.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxFillTable;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

final class FullscreenAdStandIn {
    private final String adUnitId;
    private final boolean rewarded;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAdListener listener;
    private MaxAd ad;
    private boolean ready;
    private String lastCustomData;

    FullscreenAdStandIn(String adUnitId, boolean rewarded) {
        this.adUnitId = adUnitId;
        this.rewarded = rewarded;
    }

    String getAdUnitId() {
        return adUnitId;
    }

    synchronized boolean isReady() {
        return ready;
    }

    synchronized void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    synchronized void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    synchronized String getExtraParameter(String key) {
        return extraParameters.get(key);
    }

    synchronized void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    synchronized Object getLocalExtraParameter(String key) {
        return localExtraParameters.get(key);
    }

    synchronized String getLastCustomData() {
        return lastCustomData;
    }

    private synchronized MaxAdListener listener() {
        return listener;
    }

    /**
     * A unit the table fills becomes ready with a new ad object, also when an ad was already ready
     * (a reload); any other unit fails with "No Fill" and loses the ad it had.
     */
    void load() {
        post(() -> {
            MaxAd loaded = MaxFillTable.newAd(adUnitId);
            synchronized (this) {
                ad = loaded;
                ready = loaded != null;
            }
            MaxAdListener current = listener();
            if (current == null) {
                return;
            }
            if (loaded != null) {
                current.onAdLoaded(loaded);
            } else {
                current.onAdLoadFailed(adUnitId, new StandInMaxError(204, "No Fill"));
            }
        });
    }

    /**
     * Shows the ready ad once: displayed, rewarded (rewarded ads only), hidden. Without a ready ad
     * the show fails with "Ad not ready".
     */
    void show(String customData) {
        synchronized (this) {
            lastCustomData = customData;
        }
        post(() -> {
            MaxAd shown;
            boolean wasReady;
            synchronized (this) {
                shown = ad;
                wasReady = ready;
                ready = false;
            }
            MaxAdListener current = listener();
            if (!wasReady) {
                if (current != null) {
                    current.onAdDisplayFailed(shown != null ? shown : new PlaceholderMaxAd(adUnitId),
                            new StandInMaxError(-23, "Ad not ready"));
                }
                return;
            }
            MaxFillTable.onShown(adUnitId, () -> {
                MaxAdListener clickListener = listener();
                if (clickListener != null) {
                    clickListener.onAdClicked(shown);
                }
            });
            if (current == null) {
                return;
            }
            current.onAdDisplayed(shown);
            if (rewarded) {
                ((MaxRewardedAdListener) current).onUserRewarded(shown, new StandInMaxReward("coins", 1));
            }
            current.onAdHidden(shown);
        });
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
