/*
 * Stand-in for the Google Mobile Ads request, which is not rebuilt here: the screens build one
 * for the emulator and hand it to AdView.loadAd, which shows nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
