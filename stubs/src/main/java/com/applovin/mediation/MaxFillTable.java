/*
 * Has no AppLovin MAX counterpart: it is the MAX stand-in's fill table, which the host sets. MAX
 * needs its ad servers, so offline a unit fills only when the host says so here (ad unit -> network
 * name and revenue); any other unit answers "No Fill". click stands in for the player tapping the ad
 * of a unit that is showing or was shown.
 */
package com.applovin.mediation;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class MaxFillTable {
    private static final Map<String, FilledMaxAd> fills = new HashMap<>();
    private static final Map<String, Runnable> shownAdClicks = new HashMap<>();

    private MaxFillTable() {
    }

    public static synchronized void fill(String adUnitId, String networkName, double revenue) {
        fills.put(adUnitId, new FilledMaxAd(adUnitId, networkName, revenue));
    }

    public static synchronized void noFill(String adUnitId) {
        fills.remove(adUnitId);
    }

    /**
     * Forgets every fill and every shown ad.
     */
    public static synchronized void clear() {
        fills.clear();
        shownAdClicks.clear();
    }

    /**
     * Calls onAdClicked, on the main looper, for the ad of this unit that is showing or was shown
     * last; does nothing when none was shown.
     */
    public static synchronized void click(String adUnitId) {
        Runnable clickAction = shownAdClicks.get(adUnitId);
        if (clickAction != null) {
            new Handler(Looper.getMainLooper()).post(clickAction);
        }
    }

    /**
     * For the stand-in's MaxInterstitialAd and MaxRewardedAd, not the host: a new ad of this unit as
     * the table fills it now, or null when it has no fill.
     */
    public static synchronized MaxAd newAd(String adUnitId) {
        FilledMaxAd fill = fills.get(adUnitId);
        return fill == null ? null : new FilledMaxAd(adUnitId, fill.getNetworkName(), fill.getRevenue());
    }

    /**
     * For the stand-in's MaxInterstitialAd and MaxRewardedAd, not the host: records how to report a
     * click on the ad of this unit that has just been shown.
     */
    public static synchronized void onShown(String adUnitId, Runnable clickAction) {
        shownAdClicks.put(adUnitId, clickAction);
    }
}
