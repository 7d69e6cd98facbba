/*
 * Stand-in for the AppLovin MAX SDK's MaxReward: what a rewarded ad grants the player.
 */
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();

    int getAmount();
}
