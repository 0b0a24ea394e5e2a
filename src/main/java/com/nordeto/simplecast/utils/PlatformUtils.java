/*
 * Reports whether the device runs Android 8.0 (API level 26) or newer.
 */
package com.nordeto.simplecast.utils;

import android.os.Build;

public class PlatformUtils {

    static public boolean isAtLeastO() {
        //noinspection SimplifiableIfStatement
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }

        return false;
    }
}
