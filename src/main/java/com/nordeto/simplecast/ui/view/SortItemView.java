/*
 * Builds its children in code. setSortMode creates a label TextView and an indicator bar, and each
 * click on the label runs onClick. onClick picks the new order, builds a new SortMode, refreshes
 * the label, checks the item and reports the mode. The label text comes from two string arrays
 * indexed by enum ordinal.
 */
package com.nordeto.simplecast.ui.view;

import android.content.Context;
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
import com.nordeto.simplecast.model.SortMode;
import com.nordeto.simplecast.model.SortOrder;

/**
 * Checkable item for one sort option: its sort type's label with an arrow for the order, and an
 * indicator bar below it like DisplayItemView's. Clicking the checked item reverses its order;
 * clicking another checks it, ascending. Every click notifies the callback.
 */
public class SortItemView extends LinearLayout implements Checkable {
    /**
     * Receives the mode each click produces, with its order already updated.
     */
    interface Callback {
        void onSortModeSelected(SortMode sortMode);
    }

    private final int mIndicatorWidth;
    private final int mIndicatorHeight;
    private final int mTextViewPadding;
    private final String[] mSortTypeStrings;
    private final String[] mSortOrderStrings;

    private TextView mTextView;
    private FrameLayout mIndicator;
    /**
     * Starts as a default SortMode. setSortMode and each click replace it with another instance.
     */
    private SortMode mSortMode = new SortMode();
    private Callback mCallback;
    private boolean mChecked;

    public SortItemView(Context context) {
        this(context, null);
    }

    public SortItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SortItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The shorter constructors delegate here with null attributes and zero defaults.
     */
    public SortItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Uses the display item dimensions, so the sort items get the same padding and indicator
        // size.
        mTextViewPadding = getResources().getDimensionPixelSize(R.dimen.display_item_text_view_padding);
        mIndicatorWidth = getResources().getDimensionPixelSize(R.dimen.display_item_width);
        mIndicatorHeight = getResources().getDimensionPixelSize(R.dimen.display_item_indicator_height);
        // Read by the ordinals of SortType and SortOrder.
        mSortTypeStrings = getResources().getStringArray(R.array.sort_type_entries);
        mSortOrderStrings = getResources().getStringArray(R.array.sort_order_arrows);
        // The vertical layout puts the label above the indicator bar.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Checking happens on click only, see onClick.
     */
    @Override
    public void toggle() {
        // no-op
    }

    @Override
    public void setChecked(boolean checked) {
        // Requires setSortMode first, because mIndicator is created there.
        mChecked = checked;
        // INVISIBLE rather than GONE keeps the bar's space, so checking or unchecking never moves
        // the label.
        mIndicator.setVisibility(mChecked ? VISIBLE : INVISIBLE);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    public void setSortMode(SortMode sortMode) {
        // Builds fresh children on each call. The new indicator starts invisible even when
        // mChecked is still true, until setChecked runs again.
        mSortMode = sortMode;
        createItemView();
    }

    private void onClick() {
        // Only a checked item showing ASC turns to DESC; every other case gives ASC. For example,
        // clicking a checked ASC item yields DESC, and clicking it again yields ASC.
        final SortOrder sortOrder = mChecked && SortOrder.ASC.equals(mSortMode.getSortOrder())
                ? SortOrder.DESC : SortOrder.ASC;
        // A new instance is built, so the mode handed to the callback earlier is left unchanged
        // here.
        mSortMode = new SortMode(mSortMode.getSortType(), sortOrder);
        updateText();
        // Checks the item before notifying, so the callback already sees isChecked as true.
        setChecked(true);
        if (mCallback != null) {
            mCallback.onSortModeSelected(mSortMode);
        }
    }

    private void updateText() {
        // For example, a sort type at ordinal 2 with an order at ordinal 0 shows entry 2 of the
        // type labels, a space, then entry 0 of the arrows. An array shorter than its enum would
        // throw.
        mTextView.setText(mSortTypeStrings[mSortMode.getSortType().ordinal()] + " "
                + mSortOrderStrings[mSortMode.getSortOrder().ordinal()]);
    }

    private void createItemView() {
        // Clearing first lets setSortMode run again without duplicating the children.
        removeAllViews();
        mTextView = new TextView(getContext());
        TextViewCompat.setTextAppearance(mTextView, R.style.DisplayModeTextView);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setPadding(mTextViewPadding, mTextViewPadding, mTextViewPadding, mTextViewPadding);
        // Only the label takes clicks; the indicator bar and the LinearLayout itself have no
        // listener.
        mTextView.setClickable(true);
        mTextView.setBackgroundResource(R.drawable.button);
        mTextView.setOnClickListener(view -> onClick());
        updateText();
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mIndicator = new FrameLayout(getContext());
        mIndicator.setLayoutParams(new LayoutParams(mIndicatorWidth, mIndicatorHeight));
        mIndicator.setBackground(new ColorDrawable(ContextCompat.getColor(getContext(),
                R.color.display_item_indicator)));
        // Stays hidden until setChecked shows it.
        mIndicator.setVisibility(INVISIBLE);
        addView(mIndicator);
    }

    /**
     * May be null; onClick checks for that before calling it.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
