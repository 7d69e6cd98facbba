/*
 * Stand-in for the Amazon APS SDK's DTBAdRequest: a bid request for one slot. Offline there is no
 * auction: the request succeeds for its slot once the app key is registered and a size is set, and
 * fails otherwise. The callback runs on the main looper.
 */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private DTBAdSize size;

    public DTBAdRequest() {
    }

    public void setSizes(DTBAdSize size) {
        this.size = size;
    }

    public void loadAd(DTBAdCallback callback) {
        DTBAdSize requested = size;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!AdRegistration.isInitialized()) {
                callback.onFailure(new AdError(1, "AdRegistration is not initialized with an app key"));
            } else if (requested == null) {
                callback.onFailure(new AdError(2, "No ad size set on the request"));
            } else {
                callback.onSuccess(new DTBAdResponse(requested.getSlotUUID()));
            }
        });
    }
}
