/*
 * Part of the AppLovin MAX stand-in: the MaxReward granted when a rewarded ad has been shown.
 */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxReward;

final class StandInMaxReward implements MaxReward {
    private final String label;
    private final int amount;

    StandInMaxReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "MaxReward(label=" + label + ", amount=" + amount + ")";
    }
}
