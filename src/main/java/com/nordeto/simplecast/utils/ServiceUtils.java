/*
 * Scans the services listed by ActivityManager.getRunningServices for one whose class name equals
 * serviceName and returns its foreground flag, or false if it is not listed. From Android 8.0 that
 * call lists only the caller's own services.
 */
package com.nordeto.simplecast.utils;

import android.app.ActivityManager;
import android.content.Context;

class ServiceUtils {

    static boolean isRunningInForeground(final Context context, final String serviceName) {
        final ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }
}
