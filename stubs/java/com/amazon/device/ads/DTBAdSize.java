/*
 * Stand-in for Amazon Publisher Services (com.amazon.device.ads.DTBAdSize of
 * com.amazon.android:aps-sdk), which no registry here serves: one slot of a bid request.
 */
package com.amazon.device.ads;

public class DTBAdSize {

    private final int width;
    private final int height;
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    public String getSlotUUID() {
        return slotUUID;
    }

    String slotName() {
        return width > 0 ? "m" + width + "x" + height + "p1" : "minterstitialp1";
    }

    @Override
    public String toString() {
        return slotName() + "/" + slotUUID;
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) {
            super(0, 0, slotUUID);
        }
    }
}
