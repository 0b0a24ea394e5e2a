/*
 * Stand-in for Google Play services' IntroductoryOverlay (com.google.android.gms.cast.framework):
 * introduces the cast button by showing its title as a long Toast over the activity; it counts as
 * dismissed when the Toast ends. With setSingleTime it is shown once per installation (remembered in
 * shared preferences).
 */
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Toast;

public class IntroductoryOverlay {

    private static final String PREFS_NAME = "cast_introductory_overlay";
    private static final String KEY_SHOWN = "shown";
    /** How long a long Toast shows. */
    private static final long TOAST_LONG_MILLIS = 3500;

    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDismissed = this::onDismissed;
    private String mTitle;
    private boolean mSingleTime;
    private OnOverlayDismissedListener mListener;
    private Toast mToast;

    private IntroductoryOverlay(Activity activity) {
        mActivity = activity;
    }

    public void show() {
        final SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (mToast != null || (mSingleTime && prefs.getBoolean(KEY_SHOWN, false))) {
            return;
        }
        prefs.edit().putBoolean(KEY_SHOWN, true).apply();
        mToast = Toast.makeText(mActivity, mTitle, Toast.LENGTH_LONG);
        mToast.show();
        mHandler.postDelayed(mDismissed, TOAST_LONG_MILLIS);
    }

    public void remove() {
        mHandler.removeCallbacks(mDismissed);
        if (mToast != null) {
            mToast.cancel();
        }
    }

    private void onDismissed() {
        if (mListener != null) {
            mListener.onOverlayDismissed();
        }
    }

    public static class Builder {

        private final IntroductoryOverlay mOverlay;

        /**
         * The Toast does not point at the menu item.
         */
        public Builder(Activity activity, MenuItem menuItem) {
            mOverlay = new IntroductoryOverlay(activity);
        }

        public Builder setTitleText(String title) {
            mOverlay.mTitle = title;
            return this;
        }

        /**
         * A Toast keeps the system's colours.
         */
        public Builder setOverlayColor(int colorRes) {
            return this;
        }

        public Builder setSingleTime() {
            mOverlay.mSingleTime = true;
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            mOverlay.mListener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return mOverlay;
        }
    }
}
