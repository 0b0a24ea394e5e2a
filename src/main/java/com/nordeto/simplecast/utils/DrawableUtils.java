package com.nordeto.simplecast.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableUtils {

    /**
     * Tint drawable with color resource.
     *
     * @param context              A context.
     * @param drawableResId        Drawable resource id.
     * @param colorResIdOrZeroNone Color resource id or zero (0) for none.
     * @return Tinted {@link Drawable}.
     */
    public static Drawable tintDrawable(@NonNull final Context context,
                                        @DrawableRes final int drawableResId,
                                        @ColorRes final int colorResIdOrZeroNone) {
        // mutate() gives this drawable its own state, so tinting it does not change other
        // drawables loaded from the same resource.
        final Drawable drawable = AppCompatResources.getDrawable(context, drawableResId).mutate();
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        // SRC_IN keeps the drawable's alpha shape and replaces its colour with the tint.
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN);
        // A colour id of 0 means no tint; the wrapped, mutated drawable is returned untinted.
        if (colorResIdOrZeroNone != 0) {
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, colorResIdOrZeroNone));
        }
        return wrappedDrawable;
    }

    /**
     * Tint drawable with color resource.
     *
     * @param context         A context.
     * @param drawable        Drawable to tint.
     * @param colorResourceId Color resource id.
     * @return Tinted drawable.
     */
    public static Drawable tintDrawable(@NonNull final Context context,
                                        @NonNull final Drawable drawable,
                                        @ColorRes final int colorResourceId) {
        final int color = ContextCompat.getColor(context, colorResourceId);
        return tintDrawable(drawable, color);
    }

    /**
     * Tint drawable with color.
     *
     * @param drawable Drawable to tint.
     * @param color    Color tone to use.
     * @return Tinted drawable.
     */
    public static Drawable tintDrawable(@NonNull final Drawable drawable, @ColorInt final int color) {
        // The passed drawable is mutated and tinted, not copied; the caller should use the
        // returned wrapper.
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    /**
     * Set TextView's compound drawable top.
     *
     * @param context              Context to tint drawable.
     * @param textView             TextView to set up drawable.
     * @param drawableResId        Drawable resource id.
     * @param colorResIdOrZeroNone Color resource id or zero (0) for none.
     */
    public static void setCompoundDrawableTop(@NonNull final Context context,
                                              @NonNull final TextView textView,
                                              @DrawableRes final int drawableResId,
                                              @ColorRes final int colorResIdOrZeroNone) {

        // mutate() keeps the tint from spreading to other users of the same drawable resource.
        final Drawable drawable = AppCompatResources.getDrawable(context, drawableResId).mutate();
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        if (colorResIdOrZeroNone != 0) {
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, colorResIdOrZeroNone));
        }
        // With intrinsic bounds, the drawable keeps its own size; any existing start, end and
        // bottom compound drawables are cleared.
        textView.setCompoundDrawablesWithIntrinsicBounds(null, wrappedDrawable, null, null);
    }
}
