/*
 * Stand-in for the Amazon APS SDK's AdRegistration: registers the app key; bid requests succeed only
 * after that.
 */
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static volatile String appKey;

    private AdRegistration() {
    }

    public static void getInstance(String appKey, Context context) {
        AdRegistration.appKey = appKey;
    }

    public static boolean isInitialized() {
        return appKey != null;
    }
}
