/*
 * Inflates the about layout and sets up the toolbar with an up arrow. It then fills the version
 * line from the installed package's versionName.
 */
package com.nordeto.simplecast.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.nordeto.simplecast.R;
import com.nordeto.simplecast.utils.LogHelper;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    private static final String TAG = LogHelper.makeLogTag(AboutActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupToolbarWithUpNavigation();

        TextView versionView = findViewById(R.id.about_version);
        try {
            // On NameNotFoundException the version view keeps whatever text the layout gave it,
            // and the error is only logged.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The version string resource takes versionName as its format argument.
            versionView.setText(getString(R.string.version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.e(TAG, e, "Package info not found");
        }
    }
}
