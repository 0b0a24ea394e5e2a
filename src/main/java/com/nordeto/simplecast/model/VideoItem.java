/*
 * Adds video-only fields on top of MediaItem and parcels them after the base fields. Both
 * writeToParcel and the Parcel constructor go through super first, then handle duration,
 * resolution, mini thumbnail and full thumbnail in that order. Each thumbnail travels as a nested
 * Parcelable.
 */
package com.nordeto.simplecast.model;

import android.os.Parcel;

/**
 * A video of the library folder, with its duration, its resolution ("WIDTHxHEIGHT") and the
 * thumbnails made for it.
 */
public class VideoItem extends MediaItem {

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    private long duration;
    private String resolution;
    private ImageItem miniThumb;
    private ImageItem fullThumb;

    public VideoItem() {
    }

    private VideoItem(Parcel in) {
        super(in);
        duration = in.readLong();
        resolution = in.readString();
        // ImageItem's class loader lets readParcelable find ImageItem.CREATOR. A thumbnail written
        // as null reads back as null.
        miniThumb = in.readParcelable(ImageItem.class.getClassLoader());
        fullThumb = in.readParcelable(ImageItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first because the Parcel constructor reads them through super(in)
        // before anything else.
        super.writeToParcel(dest, flags);
        dest.writeLong(duration);
        dest.writeString(resolution);
        dest.writeParcelable(miniThumb, flags);
        dest.writeParcelable(fullThumb, flags);
    }

    /**
     * Milliseconds, as MediaStore stores DURATION.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public ImageItem getMiniThumb() {
        return miniThumb;
    }

    public void setMiniThumb(ImageItem miniThumb) {
        this.miniThumb = miniThumb;
    }

    public ImageItem getFullThumb() {
        return fullThumb;
    }

    public void setFullThumb(ImageItem fullThumb) {
        this.fullThumb = fullThumb;
    }
}
