package com.nordeto.simplecast.ui;

import android.content.Intent;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.nordeto.simplecast.R;
import com.nordeto.simplecast.utils.LogHelper;

/**
 * Screen with a navigation drawer that leads to Settings and About. The layout holds a
 * DrawerLayout (R.id.drawer_layout) with a NavigationView (R.id.nav_view); the toolbar's
 * navigation icon opens the drawer.
 */
public abstract class BaseNavDrawerActivity extends BaseActivity {

    private static final String TAG = LogHelper.makeLogTag(BaseNavDrawerActivity.class);

    private DrawerLayout mDrawerLayout;

    /**
     * Must be called after setContentView, so the drawer views exist.
     */
    protected void setupNavDrawer() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(item -> {
            LogHelper.d(TAG, "Navigation item selected: " + item.getTitle());
            mDrawerLayout.closeDrawer(GravityCompat.START);
            final int id = item.getItemId();
            if (R.id.settings_menu_item == id) {
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            } else if (R.id.about_menu_item == id) {
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            }
            return false;
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A click on the toolbar's navigation icon arrives as the home item.
        if (android.R.id.home == item.getItemId() && mDrawerLayout != null) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
