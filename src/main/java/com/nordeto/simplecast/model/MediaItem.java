/*
 * Holds the fields that images and videos share and parcels them in one fixed order. The Parcel
 * constructor reads the same sequence that writeToParcel writes, so subclasses call super first on
 * both sides and add their own fields after. The class has no CREATOR; each concrete subclass
 * supplies one that builds its own type.
 */
package com.nordeto.simplecast.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A MediaStore row: an image or a video of the library folder. The id is the row's _ID and data
 * the file's path.
 */
public abstract class MediaItem implements Parcelable {

    private String id;
    private String data;
    private String displayName;
    private String title;
    private String mimeType;
    private long size;
    private int width;
    private int height;
    private long dateModified;

    protected MediaItem() {
    }

    /**
     * Must mirror writeToParcel field by field. Adding, dropping or reordering a field on one side
     * only shifts every later read, including the subclass fields that follow.
     */
    protected MediaItem(Parcel in) {
        id = in.readString();
        data = in.readString();
        displayName = in.readString();
        title = in.readString();
        mimeType = in.readString();
        size = in.readLong();
        width = in.readInt();
        height = in.readInt();
        dateModified = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(data);
        dest.writeString(displayName);
        dest.writeString(title);
        dest.writeString(mimeType);
        dest.writeLong(size);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(dateModified);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getWidth() {
        return width;
    }

    /**
     * MediaStore gives dimensions as longs; pixels fit in an int.
     */
    public void setWidth(long width) {
        // The narrowing cast keeps only the low 32 bits, so a value such as 1920 passes unchanged
        // and one above Integer.MAX_VALUE would wrap.
        this.width = (int) width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(long height) {
        // Narrowed the same way as setWidth.
        this.height = (int) height;
    }

    /**
     * Seconds since the epoch, as MediaStore stores DATE_MODIFIED.
     */
    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }
}
