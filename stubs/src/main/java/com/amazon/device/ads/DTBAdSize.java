/*
 * Stand-in for the Amazon APS SDK's DTBAdSize: the slot a bid is requested for.
 */
package com.amazon.device.ads;

public class DTBAdSize {
    private final String slotUUID;

    public DTBAdSize(String slotUUID) {
        this.slotUUID = slotUUID;
    }

    public String getSlotUUID() {
        return slotUUID;
    }
}
