package com.nordeto.simplecast.ui;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.nordeto.simplecast.R;

/**
 * Base of the app's screens. The app theme has no action bar, so every screen sets the Toolbar of
 * its layout as the support action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Sets the layout's toolbar (R.id.toolbar) as the action bar with an up arrow, which leads to
     * the parent screen named in the manifest.
     */
    protected void setupToolbarWithUpNavigation() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
