package com.nordeto.simplecast;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.crashlytics.android.Crashlytics;
import com.nordeto.simplecast.utils.PreferencesHelper;

import io.fabric.sdk.android.Fabric;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.android.FixedAndroidLogHandler;
import org.seamless.util.logging.LoggingUtil;

/**
 * <P>Application class only there for the app instantiation time.</P>
 *
 */
public class SimpleCast extends Application {


    @Override
    public void onCreate() {
        super.onCreate();

        // Fix the logging integration between java.util.logging and Android internal logging
        LoggingUtil.resetRootHandler(
                new FixedAndroidLogHandler()
        );
        // jUPnP's loggers send records to the root handler set above, and INFO drops their
        // finer-level records.
        Logger.getLogger("org.jupnp").setLevel(Level.INFO);
        Fabric.with(getApplicationContext(), new Crashlytics());
        // The preference is read only once, at startup, so changing it takes effect only when the
        // process next starts.
        if (PreferencesHelper.getInstance(this).isNightModeEnabled()) {
            // Night mode follows the time of day
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
        } else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }


}
