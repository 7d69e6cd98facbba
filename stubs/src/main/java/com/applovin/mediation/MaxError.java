/*
 * Stand-in for the AppLovin MAX SDK's MaxError: the error code and message of a failed load or show.
 */
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
