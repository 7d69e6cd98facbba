/*
 * Part of the AppLovin MAX stand-in: the MaxAd reported with a failed show when the unit never had an
 * ad (no network, no revenue).
 */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;

final class PlaceholderMaxAd implements MaxAd {
    private final String adUnitId;

    PlaceholderMaxAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public double getRevenue() {
        return 0;
    }

    @Override
    public String getNetworkName() {
        return "";
    }

    @Override
    public String toString() {
        return "MaxAd(adUnitId=" + adUnitId + ", not loaded)";
    }
}
