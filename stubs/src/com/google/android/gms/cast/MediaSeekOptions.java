/*
 * Stand-in for Google Play services' MediaSeekOptions (com.google.android.gms.cast): the stream
 * position, in milliseconds, a seek goes to.
 */
package com.google.android.gms.cast;

public class MediaSeekOptions {

    private long mPosition;

    public long getPosition() {
        return mPosition;
    }

    public static class Builder {

        private final MediaSeekOptions mOptions = new MediaSeekOptions();

        public Builder setPosition(long position) {
            mOptions.mPosition = position;
            return this;
        }

        public MediaSeekOptions build() {
            return mOptions;
        }
    }
}
