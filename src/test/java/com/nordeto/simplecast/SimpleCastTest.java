package com.nordeto.simplecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.nordeto.simplecast.utils.PreferencesHelper;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.fourthline.cling.android.FixedAndroidLogHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleCastTest {

    @Test
    public void onCreateSetsUpLoggingAndNightModeFromThePreference() {
        SimpleCast app = (SimpleCast) RuntimeEnvironment.getApplication();
        assertTrue(LogManager.getLogManager().getLogger("").getHandlers()[0] instanceof FixedAndroidLogHandler);
        assertEquals(Level.INFO, Logger.getLogger("org.jupnp").getLevel());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(PreferencesHelper.PREF_KEY_NIGHT_MODE, true).commit();
        Singletons.reset();
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_AUTO_TIME, AppCompatDelegate.getDefaultNightMode());
    }
}
