/*
 * Stand-in for the AppLovin MAX SDK's MaxSignalCollectionListener: how a mediation adapter hands MAX
 * its bidding signal, or why it has none.
 */
package com.applovin.mediation.adapter.listeners;

public interface MaxSignalCollectionListener {
    void onSignalCollected(String signal);

    void onSignalCollectionFailed(String errorMessage);
}
