/*
 * Adds no fields of its own, so an ImageItem goes through a Parcel with just the fields MediaItem
 * writes and reads.
 */
package com.nordeto.simplecast.model;

import android.os.Parcel;

/**
 * An image of the library folder, or a thumbnail file.
 */
public class ImageItem extends MediaItem {

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };

    public ImageItem() {
    }

    /**
     * Reads exactly what the inherited writeToParcel wrote; only CREATOR calls this constructor.
     */
    private ImageItem(Parcel in) {
        super(in);
    }
}
