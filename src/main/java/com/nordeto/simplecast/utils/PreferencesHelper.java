/*
 * Wraps the app's default SharedPreferences in a lazily created singleton and turns the stored
 * strings into typed values: enum constants, SortMode pairs, a folder path and seconds.
 * getInstance keeps only the application context, so the singleton does not hold on to an
 * Activity.
 */
package com.nordeto.simplecast.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.nordeto.simplecast.model.DisplayMode;
import com.nordeto.simplecast.model.SortMode;
import com.nordeto.simplecast.model.SortOrder;
import com.nordeto.simplecast.model.SortType;

public class PreferencesHelper {

    //Preferences keys
    static public final String PREF_KEY_MEDIA_LIB_FOLDER = "pref_media_lib_folder";
    static public final String PREF_KEY_BACKWARD_TIME = "pref_backward_time";
    static public final String PREF_KEY_FORWARD_TIME = "pref_forward_time";
    static public final String PREF_KEY_DISPLAY_MODE = "pref_display_mode";
    static public final String PREF_KEY_IMAGES_SORT_MODE = "pref_images_sort_mode";
    static public final String PREF_KEY_VIDEOS_SORT_MODE = "pref_videos_sort_mode";
    static public final String PREF_KEY_DOUBLE_TAP_GESTURE = "pref_double_tap_gesture";
    static public final String PREF_KEY_NIGHT_MODE = "pref_night_mode";

    private final SharedPreferences mPrefs;

    private static PreferencesHelper mInstance;

    /**
     * Synchronized so that two first callers on different threads cannot each create an instance.
     */
    public static synchronized PreferencesHelper getInstance(Context context) {
        if(mInstance == null){
            mInstance = new PreferencesHelper(context.getApplicationContext());
        }

        return mInstance;
    }

    private PreferencesHelper(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public DisplayMode getDisplayMode() {
        // The stored text must be an exact DisplayMode constant name, or valueOf throws
        // IllegalArgumentException; GRID is used when the key is unset.
        return DisplayMode.valueOf(mPrefs.getString(PREF_KEY_DISPLAY_MODE, DisplayMode.GRID.name()));
    }

    public boolean isNightModeEnabled() {
        return mPrefs.getBoolean(PREF_KEY_NIGHT_MODE, false);
    }

    public boolean isDoubleTapGestureEnabled() {
        return mPrefs.getBoolean(PREF_KEY_DOUBLE_TAP_GESTURE, false);
    }

    public SortMode getImagesSortMode() {
        // Stored as TYPE_ORDER: the default "DATE_DESC" splits into DATE and DESC, and each part
        // must be an exact constant name.
        String value = mPrefs.getString(PREF_KEY_IMAGES_SORT_MODE, (SortType.DATE.name() + "_" + SortOrder.DESC.name()));
        String[] values = value.split("_");
        return new SortMode(SortType.valueOf(values[0]), SortOrder.valueOf(values[1]));
    }

    public SortMode getVideosSortMode() {
        // Same format and default as the images sort mode, kept under its own key.
        String value = mPrefs.getString(PREF_KEY_VIDEOS_SORT_MODE, (SortType.DATE.name() + "_" + SortOrder.DESC.name()));
        String[] values = value.split("_");
        return new SortMode(SortType.valueOf(values[0]), SortOrder.valueOf(values[1]));
    }

    public String getMediaLibFolder() {
        String mediaLibFolder = mPrefs.getString(PREF_KEY_MEDIA_LIB_FOLDER
                            , Environment.getExternalStorageDirectory().getPath());

        // A value ending in a colon is cut at its first colon, so "/storage/emulated/0:" becomes
        // "/storage/emulated/0"; an unset value falls back to the external storage root.
        if (mediaLibFolder.endsWith(":")) {
            final int colonIndex = mediaLibFolder.indexOf(":");
            return mediaLibFolder.substring(0, colonIndex);
        }

        return mediaLibFolder;
    }

    public boolean setMediaLibFolder(String path) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_KEY_MEDIA_LIB_FOLDER, path);

        // commit writes synchronously and reports success, so the caller learns whether the folder
        // was stored.
        return editor.commit();
    }

    public int getBackwardTimeInSeconds() {
        // Stored as text, so a non-numeric value throws NumberFormatException; 30 is used when
        // unset.
        return Integer.valueOf(mPrefs.getString(PREF_KEY_BACKWARD_TIME, "30"));
    }

    public int getForwardTimeInSeconds() {
        return Integer.valueOf(mPrefs.getString(PREF_KEY_FORWARD_TIME, "30"));
    }
}
