/*
 * Part of the AppLovin MAX stand-in: the MaxAd made for each load that MaxFillTable fills. Every
 * load gets a new object, so a reload can be told from the ad it replaces.
 */
package com.applovin.mediation;

final class FilledMaxAd implements MaxAd {
    private final String adUnitId;
    private final String networkName;
    private final double revenue;

    FilledMaxAd(String adUnitId, String networkName, double revenue) {
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.revenue = revenue;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public double getRevenue() {
        return revenue;
    }

    @Override
    public String getNetworkName() {
        return networkName;
    }

    @Override
    public String toString() {
        return "MaxAd(adUnitId=" + adUnitId + ", networkName=" + networkName + ", revenue=" + revenue + ")";
    }
}
