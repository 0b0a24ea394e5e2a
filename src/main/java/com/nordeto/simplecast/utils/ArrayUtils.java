package com.nordeto.simplecast.utils;

import androidx.annotation.Nullable;

/**
 * Array helpers.
 */
public class ArrayUtils {

    /**
     * Unboxes an Integer array; null gives null and a null element gives 0.
     */
    @Nullable
    public static int[] toPrimitive(@Nullable final Integer[] array) {
        if (null == array) {
            return null;
        }
        final int[] result = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i] == null ? 0 : array[i];
        }
        return result;
    }
}
