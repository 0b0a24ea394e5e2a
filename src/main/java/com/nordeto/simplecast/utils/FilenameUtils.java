package com.nordeto.simplecast.utils;

import androidx.annotation.Nullable;

/**
 * File name helpers.
 */
public class FilenameUtils {

    /**
     * The name without its folders and its last extension, e.g. "a/b/42-mini.jpg" gives "42-mini".
     * Null gives null.
     */
    @Nullable
    public static String getBaseName(@Nullable final String filename) {
        if (null == filename) {
            return null;
        }
        final String name = filename.substring(filename.lastIndexOf('/') + 1);
        final int dotIndex = name.lastIndexOf('.');
        return dotIndex == -1 ? name : name.substring(0, dotIndex);
    }
}
