/*
 * Applies the same single-choice pattern to sort options. addChild adds SortItemView children
 * tagged with their sort type name and registers this view as each child's callback. On a
 * selection, siblings are unchecked by sort type name alone. Whether the selection is new is
 * decided with SortMode.equals, and only a new selection notifies the outer callback and becomes
 * current.
 */
package com.nordeto.simplecast.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.nordeto.simplecast.model.SortMode;

public class SortModeView extends LinearLayout implements SortItemView.Callback {

    public interface Callback {
        void onSortModeSelected(SortMode sortMode);
    }

    /**
     * A SortMode from its no-argument constructor until an option is added with selected set to
     * true.
     */
    private SortMode mSortMode = new SortMode();
    private Callback mCallback;

    public SortModeView(Context context) {
        this(context, null);
    }

    public SortModeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SortModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SortModeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onSortModeSelected(SortMode sortMode) {
        for (int i = 0; i < getChildCount(); i++) {
            final SortItemView sortItemView = (SortItemView) getChildAt(i);
            final String key = (String) sortItemView.getTag();
            // Tags hold only the sort type name, so siblings are matched by type and not by the
            // whole SortMode.
            if (!sortMode.getSortType().name().equals(key)) {
                sortItemView.setChecked(false);
            }
        }
        // Whether a selection counts as new depends on SortMode.equals; mSortMode is updated only
        // inside this branch, so it changes only while a callback is set.
        if (mCallback != null && !mSortMode.equals(sortMode)) {
            mCallback.onSortModeSelected(sortMode);
            mSortMode = sortMode;
        }
    }

    public void addChild(SortMode option, boolean selected) {
        if (selected) {
            mSortMode = option;
        }
        final SortItemView childView = new SortItemView(getContext());
        childView.setTag(option.getSortType().name());
        childView.setSortMode(option);
        // Checked before setCallback, so the initial state is not reported back to this view.
        childView.setChecked(selected);
        childView.setCallback(this);
        addView(childView, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
