/*
 * Stand-in for the AppLovin MAX SDK's MaxAd: a loaded ad of one ad unit, with the network that
 * filled it and its revenue.
 */
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    double getRevenue();

    String getNetworkName();
}
