/*
 * Stand-in for Google Play services' ImageHints (com.google.android.gms.cast.framework.media): the
 * kind of image an ImagePicker is asked for.
 */
package com.google.android.gms.cast.framework.media;

public class ImageHints {

    private final int mType;

    public ImageHints(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
