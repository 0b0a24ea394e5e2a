package com.nordeto.simplecast.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.nordeto.simplecast.R;
import com.nordeto.simplecast.utils.LogHelper;
import com.nordeto.simplecast.utils.PreferencesHelper;
import com.obsez.android.lib.filechooser.ChooserDialog;

/**
 * Main app settings Fragment.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    private static final String TAG = LogHelper.makeLogTag(SettingsFragment.class);

    private Context mContext;

    private Preference mMediaLibFolderPref;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the chooser dialog and PreferencesHelper, which both need a Context; cleared in
        // onDetach.
        mContext = context;
    }

    @Override
    public void onDetach() {
        mContext = null;
        super.onDetach();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.pref_general);

        mMediaLibFolderPref = findPreference("pref_media_lib_folder");
        // Used as the stored value only when none has been saved yet.
        mMediaLibFolderPref.setDefaultValue(Environment.getExternalStorageDirectory().getPath());
        // Captured once when the screen is built. The chooser therefore always starts here, even
        // after a new folder was picked on the same screen.
        final String directory = PreferencesHelper.getInstance(mContext).getMediaLibFolder();
        mMediaLibFolderPref.setSummary(directory);
        mMediaLibFolderPref.setOnPreferenceClickListener(preference -> {
            new ChooserDialog(mContext)
                    .withFilter(true, false)
                    .withStartFile(directory)
                    .displayPath(true)
                    .withResources(
                            R.string.dialog_title_pick_folder,
                            android.R.string.ok,
                            android.R.string.cancel)
                    .withChosenListener((path, pathFile) -> {
                        LogHelper.d(TAG, "Chosen directory: " + path);
                        // Saved through PreferencesHelper, not as this preference's own value, so
                        // the summary has to be updated by hand.
                        PreferencesHelper.getInstance(mContext).setMediaLibFolder(path);
                        mMediaLibFolderPref.setSummary(path);
                    })
                    .build().show();
            // Returning true marks the click as handled.
            return true;
        });

        bindPreferenceSummaryToValue(findPreference("pref_display_mode"));
        bindPreferenceSummaryToValue(findPreference("pref_images_sort_mode"));
        bindPreferenceSummaryToValue(findPreference("pref_videos_sort_mode"));
        bindPreferenceSummaryToValue(findPreference("pref_backward_time"));
        bindPreferenceSummaryToValue(findPreference("pref_forward_time"));
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private final Preference.OnPreferenceChangeListener mOnPreferenceChangeListener =
            (preference, newValue) -> {
                String stringValue = newValue.toString();
                LogHelper.d(TAG, "onPreferenceChange - stringValue: " + stringValue);

                if ("pref_display_mode".equals(preference.getKey())) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    // The summary shows the human-readable entry whose index matches the stored
                    // value in entryValues, not the raw value.
                    int index = listPreference.findIndexOfValue(stringValue);
                    // Set the summary to reflect the new value.
                    CharSequence displayMode = listPreference.getEntries()[index];
                    preference.setSummary(displayMode);
                    LogHelper.d(TAG, "onPreferenceChange - displayMode: " + displayMode);
                    return true;
                } else if ("pref_images_sort_mode".equals(preference.getKey())) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);
                    // Set the summary to reflect the new value.
                    CharSequence sortMode = listPreference.getEntries()[index];
                    preference.setSummary(sortMode);
                    LogHelper.d(TAG, "onPreferenceChange - images sortMode: " + sortMode);
                    return true;
                } else if ("pref_videos_sort_mode".equals(preference.getKey())) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);
                    // Set the summary to reflect the new value.
                    CharSequence sortMode = listPreference.getEntries()[index];
                    preference.setSummary(sortMode);
                    LogHelper.d(TAG, "onPreferenceChange - videos sortMode: " + sortMode);
                    return true;
                } else if ("pref_backward_time".equals(preference.getKey())) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);
                    // Set the summary to reflect the new value.
                    CharSequence secondsBackward = listPreference.getEntries()[index];
                    preference.setSummary(secondsBackward);
                    LogHelper.d(TAG, "onPreferenceChange - secondsBackward: " + secondsBackward);
                    return true;
                } else if ("pref_forward_time".equals(preference.getKey())) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);
                    // Set the summary to reflect the new value.
                    CharSequence secondsForward = listPreference.getEntries()[index];
                    preference.setSummary(secondsForward);
                    LogHelper.d(TAG, "onPreferenceChange - secondsForward: " + secondsForward);
                    return true;
                }

                // Returning false for an unknown key makes the preference reject the new value.
                return false;
            };

    /**
     * The listener is called once by hand with the stored string, defaulting to "", so the summary
     * is filled in before any change. This direct call persists nothing, and its return value is
     * ignored. The value is read from default SharedPreferences, so these preferences must be
     * stored there as strings.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        mOnPreferenceChangeListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }
}
