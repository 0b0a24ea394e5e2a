package com.nordeto.simplecast.adapter;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * <P>The class definition for a RecyclerView.Adapter that fills its data directly from a cursor.</P>
 */
public abstract class RecyclerViewCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor mCursor;
    private int         mRowIDColumn = -1;

    protected RecyclerViewCursorAdapter() {
        // Stable IDs come from the cursor's "_id" column through getItemId, so every cursor passed
        // in must have that column.
        setHasStableIds(true);
    }

    /**
     * Swap in a new Cursor, returning the old Cursor. The returned old
     * Cursor is <em>not</em> closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance is the previously set
     * Cursor, null is also returned.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = mCursor;
        // If the same instance is passed again, nothing is swapped or refreshed. Null is returned
        // so the caller does not close a cursor that is still in use.
        if (newCursor == mCursor) {
            return null;
        }
        mCursor = newCursor;
        // getColumnIndexOrThrow makes a cursor without "_id" fail here rather than later in
        // getItemId.
        mRowIDColumn = newCursor == null ? -1 : newCursor.getColumnIndexOrThrow("_id");
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * @return the current Cursor
     */
    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, so the list shows nothing instead of reading from it.
        return (mCursor != null && !mCursor.isClosed()) ? mCursor.getCount() : 0;
    }

    /**
     * This returns the one shared cursor, moved to the given position. Callers must read from it
     * before another position is requested.
     */
    protected Cursor getItem(int position) {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.moveToPosition(position);
        }
        return mCursor;
    }

    @Override
    public long getItemId(int position) {
        if (mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIDColumn);
        }
        // Returns -1 for a null cursor or a position the cursor cannot move to.
        return -1;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (mCursor == null) {
            throw new IllegalStateException("this should only be called when the Cursor is not null");
        }

        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move Cursor to position " + position);
        }

        onBindViewHolder(holder, mCursor);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);
}
