/*
 * Groups DisplayItemView children into a single-choice row. addChild creates one child per mode,
 * gives each an equal layout weight and registers this view as each child's callback. When a child
 * is checked, every child whose tag differs from the chosen mode is unchecked. The outer callback
 * is notified only when the mode differs from the last one recorded, and that mode then becomes
 * current.
 */
package com.nordeto.simplecast.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.nordeto.simplecast.model.DisplayMode;

public class DisplayModeView extends LinearLayout implements DisplayItemView.Callback {

    public interface Callback {
        void onDisplayModeSelected(DisplayMode displayMode);
    }

    /**
     * Current mode, starting as GRID; addChild replaces it with any option passed with selected
     * set to true.
     */
    private DisplayMode mDisplayMode = DisplayMode.GRID;
    private DisplayModeView.Callback mCallback;

    public DisplayModeView(Context context) {
        this(context, null);
    }

    public DisplayModeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DisplayModeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onDisplayModeSelected(DisplayMode displayMode) {
        for (int i = 0; i < getChildCount(); i++) {
            final DisplayItemView displayItemView = (DisplayItemView) getChildAt(i);
            final String key = (String) displayItemView.getTag();
            // Matching is done on the name tag, so the child that was just checked is left alone
            // and stays checked.
            if (!displayMode.name().equals(key)) {
                displayItemView.setChecked(false);
            }
        }
        // Suppresses repeat notices, such as a click on the already-selected item; mDisplayMode
        // advances only in this branch, so it changes only while a callback is set.
        if (mCallback != null && mDisplayMode != displayMode) {
            mCallback.onDisplayModeSelected(displayMode);
            mDisplayMode = displayMode;
        }
    }

    public void addChild(DisplayMode option, boolean selected) {
        if (selected) {
            mDisplayMode = option;
        }
        final DisplayItemView childView = new DisplayItemView(getContext());
        childView.setTag(option.name());
        childView.setDisplayMode(option);
        // Checked before the callback is attached, so the initial state does not call back into
        // this view.
        childView.setChecked(selected);
        childView.setCallback(this);
        // Weight 1 on every child splits the row width equally among the options.
        addView(childView, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setCallback(DisplayModeView.Callback callback) {
        mCallback = callback;
    }
}
