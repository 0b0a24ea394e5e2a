/*
 * Immutable pair of a sort key and a sort direction that can be passed in a Parcel. writeToParcel
 * stores each field as its enum ordinal, with -1 standing for null, and the private Parcel
 * constructor reads them back in the same order; CREATOR is the hook Android uses to rebuild
 * instances. Equality and hash code depend only on the two enum values.
 */
package com.nordeto.simplecast.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class SortMode implements Parcelable {

    public static final Creator<SortMode> CREATOR = new Creator<SortMode>() {
        @Override
        public SortMode createFromParcel(Parcel in) {
            return new SortMode(in);
        }

        @Override
        public SortMode[] newArray(int size) {
            return new SortMode[size];
        }
    };
    private final SortType sortType;
    private final SortOrder sortOrder;

    /**
     * The default sorts by name in ascending order.
     */
    public SortMode() {
        this(SortType.NAME, SortOrder.ASC);
    }

    public SortMode(SortType sortType, SortOrder sortOrder) {
        this.sortType = sortType;
        this.sortOrder = sortOrder;
    }

    public SortType getSortType() {
        return sortType;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    @Override
    public String toString() {
        return "SortMode{" +
                "sortType=" + sortType +
                ", sortOrder=" + sortOrder +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ordinals follow enum declaration order, so reordering the SortType or SortOrder
        // constants would change what an already parcelled value means.
        dest.writeInt(sortType == null ? -1 : sortType.ordinal());
        dest.writeInt(sortOrder == null ? -1 : sortOrder.ordinal());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SortMode sortMode = (SortMode) o;
        return sortType == sortMode.sortType && sortOrder == sortMode.sortOrder;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sortType, sortOrder);
    }

    private SortMode(Parcel in) {
        int tmpSortType = in.readInt();
        // Reads must follow the write order, type then order; for example, a stored 2 becomes
        // DURATION and a stored -1 restores null.
        this.sortType = tmpSortType == -1 ? null : SortType.values()[tmpSortType];
        int tmpSortOrder = in.readInt();
        this.sortOrder = tmpSortOrder == -1 ? null : SortOrder.values()[tmpSortOrder];
    }
}
