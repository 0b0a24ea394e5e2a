/*
 * Stand-in for Google Play services' MediaMetadata (com.google.android.gms.cast): the type, the
 * keyed values and the images describing a media item.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {

    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final int MEDIA_TYPE_PHOTO = 4;

    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_WIDTH = "com.google.android.gms.cast.metadata.WIDTH";
    public static final String KEY_HEIGHT = "com.google.android.gms.cast.metadata.HEIGHT";

    private final int mMediaType;
    /**
     * No getString, getInt or addImage here, unlike the real class: values stay unreadable, and
     * images enter only via the getImages list.
     */
    private final Bundle mValues = new Bundle();
    private final List<WebImage> mImages = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        mMediaType = mediaType;
    }

    public void putString(String key, String value) {
        mValues.putString(key, value);
    }

    public void putInt(String key, int value) {
        mValues.putInt(key, value);
    }

    public boolean hasImages() {
        return !mImages.isEmpty();
    }

    public List<WebImage> getImages() {
        return mImages;
    }
}
