/*
 * Stand-in for the Amazon APS SDK's DTBAdCallback: the outcome of DTBAdRequest.loadAd.
 */
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse response);
}
