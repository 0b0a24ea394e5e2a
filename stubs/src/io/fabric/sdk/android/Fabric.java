/*
 * Stand-in for Fabric's SDK (io.fabric.sdk.android), which no registry serves. It keeps only what the
 * app calls: Fabric.with(context, kits) starts each kit; the Crashlytics kit sends crash reports to
 * the log.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /** A kit that Fabric starts. */
    public abstract static class Kit {
        protected abstract void onStart(Context context);
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context);
        }
    }
}
