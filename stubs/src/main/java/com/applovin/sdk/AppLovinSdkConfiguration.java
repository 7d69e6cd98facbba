/*
 * Stand-in for the AppLovin MAX SDK's AppLovinSdkConfiguration: the value handed to
 * SdkInitializationListener.onSdkInitialized. The project reads nothing from it.
 */
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
}
