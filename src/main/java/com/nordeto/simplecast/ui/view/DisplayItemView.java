/*
 * Builds one checkable option for a display mode: a label with a tinted icon above a thin
 * indicator bar, stacked vertically and centred. setDisplayMode must run before setChecked,
 * because it creates the indicator that setChecked shows or hides. Checking tags the view with the
 * mode name, reveals the bar and notifies the callback. Unchecking only hides the bar. toggle does
 * nothing, so only a click or an explicit setChecked changes state.
 */
package com.nordeto.simplecast.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.nordeto.simplecast.R;
import com.nordeto.simplecast.model.DisplayMode;
import com.nordeto.simplecast.utils.DrawableUtils;

public class DisplayItemView extends LinearLayout implements Checkable {
    interface Callback {
        void onDisplayModeSelected(DisplayMode displayMode);
    }

    private final Context mContext;
    private final int mIndicatorWidth;
    private final int mIndicatorHeight;
    private final int mTextViewWidth;
    private final int mTextViewPadding;
    /**
     * Labels indexed by DisplayMode ordinal; the enum order must match this array and the
     * display_mode_drawables array.
     */
    private final String[] mDisplayModeStrings;

    /**
     * Null until createItemView runs; setChecked dereferences it, so calling setChecked before
     * setDisplayMode throws.
     */
    private FrameLayout mIndicator;
    private DisplayMode mDisplayMode = DisplayMode.LIST;
    /**
     * Cached ordinal of mDisplayMode, used as the index into both the label and drawable arrays.
     */
    private int mDisplayModeIndex;
    private Callback mCallback;
    private boolean mChecked;

    public DisplayItemView(Context context) {
        this(context, null);
    }

    public DisplayItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DisplayItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Application context, used only when tinting the icon.
        mContext = context.getApplicationContext();
        mTextViewPadding = getResources().getDimensionPixelSize(R.dimen.display_item_text_view_padding);
        mTextViewWidth = getResources().getDimensionPixelSize(R.dimen.display_item_text_view_width);
        mIndicatorWidth = getResources().getDimensionPixelSize(R.dimen.display_item_width);
        mIndicatorHeight = getResources().getDimensionPixelSize(R.dimen.display_item_indicator_height);
        mDisplayModeStrings = getResources().getStringArray(R.array.display_mode_entries);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

    }

    @Override
    public void toggle() {
        // no-op
    }

    @Override
    public void setChecked(boolean selected) {
        mChecked = selected;
        if (mChecked) {
            // The tag is the mode name, which DisplayModeView compares against the chosen mode
            // when deciding which siblings to uncheck.
            setTag(mDisplayMode.name());
            mIndicator.setVisibility(VISIBLE);
            // Fires only if a callback is set; DisplayModeView.addChild sets it after the initial
            // setChecked, so that first check stays silent.
            if (mCallback != null) {
                mCallback.onDisplayModeSelected(mDisplayMode);
            }
        } else {
            mIndicator.setVisibility(INVISIBLE);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        mDisplayModeIndex = mDisplayMode.ordinal();
        // Rebuilds the children from scratch, so a later call resets the indicator to invisible
        // even if mChecked is still true.
        createItemView();
    }

    private void createItemView() {
        // Clears earlier children so repeated setDisplayMode calls replace the views instead of
        // stacking them.
        removeAllViews();
        final TextView textView = new TextView(getContext());
        textView.setText(mDisplayModeStrings[mDisplayModeIndex]);
        TextViewCompat.setTextAppearance(textView, R.style.DisplayModeTextView);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setPadding(mTextViewPadding, mTextViewPadding, mTextViewPadding, 0);
        // The same width is used for both dimensions, giving a square label cell.
        textView.setLayoutParams(new LayoutParams(mTextViewWidth, mTextViewWidth));
        // Icons come from a TypedArray parallel to the label array, and it is recycled right after
        // the single lookup.
        final TypedArray displayModeDrawableIds = getResources().obtainTypedArray(R.array.display_mode_drawables);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.tintDrawable(mContext,
                displayModeDrawableIds.getDrawable(mDisplayModeIndex), R.color.display_item_icon_tint), null, null);
        displayModeDrawableIds.recycle();
        textView.setClickable(true);
        textView.setBackgroundResource(R.drawable.button);
        // A click always checks and never unchecks, so each click on an already-checked item
        // notifies the callback again.
        textView.setOnClickListener(view -> setChecked(true));
        addView(textView);

        mIndicator = new FrameLayout(getContext());
        final LayoutParams params = new LayoutParams(mIndicatorWidth, mIndicatorHeight);
        mIndicator.setLayoutParams(params);
        mIndicator.setBackground(new ColorDrawable(ContextCompat.getColor(getContext(),
                R.color.display_item_indicator)));
        // Starts hidden; only setChecked(true) reveals it.
        mIndicator.setVisibility(INVISIBLE);
        addView(mIndicator);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
