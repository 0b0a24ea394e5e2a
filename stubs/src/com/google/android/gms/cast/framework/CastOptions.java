/*
 * Stand-in for Google Play services' CastOptions (com.google.android.gms.cast.framework): the
 * receiver application id and the media options.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {

    private String mReceiverApplicationId;
    /**
     * Kept without a getter, unlike the real getCastMediaOptions.
     */
    private CastMediaOptions mCastMediaOptions;

    public String getReceiverApplicationId() {
        return mReceiverApplicationId;
    }

    public static class Builder {

        private final CastOptions mOptions = new CastOptions();

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            mOptions.mReceiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            mOptions.mCastMediaOptions = castMediaOptions;
            return this;
        }

        public CastOptions build() {
            return mOptions;
        }
    }
}
