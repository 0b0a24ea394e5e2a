/*
 * Encodes an Android Bitmap into an in-memory byte array in a compression format the caller picks.
 */
package com.nordeto.simplecast.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    private static final int DEFAULT_COMPRESS_QUALITY = 90;

    public static byte[] toByteArray(Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 90 applies to lossy formats such as JPEG; PNG ignores the quality value.
        bitmap.compress(compressFormat, DEFAULT_COMPRESS_QUALITY, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
