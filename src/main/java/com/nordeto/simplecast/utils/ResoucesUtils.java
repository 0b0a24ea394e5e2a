package com.nordeto.simplecast.utils;

import android.content.Context;

/**
 * A collection of utility methods for all resources.
 */
public class ResoucesUtils {
    /**
     * The cast truncates, e.g. 10 dip at density 2.625 gives 26 px, not 26.25.
     */
    public static int dipToPixels(final Context context, int dip) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dip * scale);
    }
}
