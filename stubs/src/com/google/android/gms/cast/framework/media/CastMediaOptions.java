/*
 * Stand-in for Google Play services' CastMediaOptions (com.google.android.gms.cast.framework.media):
 * the media options of CastOptions (the app sets its image picker).
 */
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {

    private ImagePicker mImagePicker;

    public static class Builder {

        private final CastMediaOptions mOptions = new CastMediaOptions();

        public Builder setImagePicker(ImagePicker imagePicker) {
            mOptions.mImagePicker = imagePicker;
            return this;
        }

        public CastMediaOptions build() {
            return mOptions;
        }
    }
}
