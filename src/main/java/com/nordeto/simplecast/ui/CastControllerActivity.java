package com.nordeto.simplecast.ui;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.nordeto.simplecast.R;

/**
 * Expanded controller limited to Cast receivers of the app's receiver application id. Cast
 * receivers can always seek and mute.
 */
public class CastControllerActivity extends ExpandedControllerActivity {

    @Override
    protected void buildMediaRouteSelector() {
        setMediaRouteSelector(new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(getString(R.string.cast_app_id)))
                .build());
    }

    @Override
    protected void buildMediaRouterCallback() {
        setMediaRouterCallback(new DefaultMediaRouterCallback());
    }

    @Override
    public boolean hasSeekToPlaybackPositionControl() {
        return true;
    }

    @Override
    public boolean hasSetMuteControl() {
        return true;
    }
}
