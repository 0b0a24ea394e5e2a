package com.nordeto.simplecast.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with 1:1 aspect ratio based on width.
 */
public final class SquareImageView extends AppCompatImageView {

    /**
     * Basic constructor.
     */
    public SquareImageView(final Context context) {
        this(context, null);
    }

    /**
     * Constructor for views inflated from XML which should set styled values.
     */
    public SquareImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor for views inflated from XML which should set styled values.
     */
    public SquareImageView(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The width spec is passed in place of the height spec, so height follows the width
        // constraint and the real height spec is ignored. For example, an exact width of 120px
        // measures as 120x120.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
