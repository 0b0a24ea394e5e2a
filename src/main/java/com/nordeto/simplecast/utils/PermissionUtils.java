/*
 * True only when at least one result is present and every one equals PERMISSION_GRANTED; an empty
 * array, as a cancelled permission request delivers, counts as denied.
 */
package com.nordeto.simplecast.utils;

import android.content.pm.PackageManager;

public class PermissionUtils {

    static public boolean verifyPermissions(int[] grantResults) {
        if(grantResults.length < 1){
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

}
