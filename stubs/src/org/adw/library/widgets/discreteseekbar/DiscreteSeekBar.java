/*
 * Stand-in for the discrete seek bar library's DiscreteSeekBar
 * (org.adw.library.widgets.discreteseekbar), which no registry serves. Only the members the app
 * calls: an android.widget.SeekBar that reports to an OnProgressChangeListener and shows the
 * value given by its NumericTransformer as its content description.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * This bar extends android.widget.SeekBar, while the library's DiscreteSeekBar is a View of its
 * own that draws its track and thumb itself.
 */
public class DiscreteSeekBar extends SeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    /**
     * Turns a progress value into the number, or the text, the bar shows for it.
     */
    public abstract static class NumericTransformer {
        public abstract int transform(int value);

        public String transformToString(int value) {
            return String.valueOf(value);
        }

        public boolean useStringTransform() {
            return false;
        }
    }

    private OnProgressChangeListener mListener;
    private NumericTransformer mNumericTransformer;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateValueText();
                if (mListener != null) {
                    mListener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onStartTrackingTouch(DiscreteSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onStopTrackingTouch(DiscreteSeekBar.this);
                }
            }
        });
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        mListener = listener;
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        mNumericTransformer = transformer;
        updateValueText();
    }

    /**
     * The library pops up a bubble over the thumb with the transformed value while it is dragged;
     * this stub shows no bubble and only sets the content description.
     */
    private void updateValueText() {
        final int value = getProgress();
        if (mNumericTransformer == null) {
            setContentDescription(String.valueOf(value));
        } else if (mNumericTransformer.useStringTransform()) {
            setContentDescription(mNumericTransformer.transformToString(value));
        } else {
            setContentDescription(String.valueOf(mNumericTransformer.transform(value)));
        }
    }
}
