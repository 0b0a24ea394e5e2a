/*
 * Specializes the expanded controller for UPnP routes. It limits the media route selector to one
 * custom control category, takes seek and mute support from the UPnP helper's capability checks,
 * and installs its own router callback. When the selected device's route is stopped while playback
 * has started, the callback does one of two things. If the UPnP route provider still lists the
 * device, it stops playback. Otherwise it only broadcasts a STOPPED state for UPnP. In every case
 * it then passes the unselection on to the base class.
 */
package com.nordeto.simplecast.ui;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.DeviceType;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.upnp.UpnpCoreHelper;
import com.nordeto.simplecast.upnp.UpnpRouteProvider;
import com.nordeto.simplecast.utils.LogHelper;
import com.nordeto.simplecast.utils.MediaPlaybackUtils;

public class UpnpControllerActivity extends ExpandedControllerActivity {
    private static final String TAG = LogHelper.makeLogTag(UpnpControllerActivity.class);

    @Override
    protected void buildMediaRouteSelector() {
        // Only routes that declare this control category match the selector, so the route chooser
        // offers nothing else from this screen.
        setMediaRouteSelector(new MediaRouteSelector.Builder()
                .addControlCategory("com.nordeto.simplecast.CATEGORY_UPNP")
                .build());
    }

    @Override
    protected void buildMediaRouterCallback() {
        setMediaRouterCallback(new MediaRouterCallback());
    }

    @Override
    public boolean hasSeekToPlaybackPositionControl() {
        // Seeking to a position is offered only when the helper reports relative-time seek
        // capability.
        return UpnpCoreHelper.getInstance(this).hasRelTimeSeekModeCapability();
    }

    @Override
    public boolean hasSetMuteControl() {
        return UpnpCoreHelper.getInstance(this).hasSetMuteCapability();
    }

    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteUnselected(
                final MediaRouter router,
                final MediaRouter.RouteInfo route,
                final int reason) {
            LogHelper.d(TAG, "Unselected route: id=" + route.getId()
                    + ", name=" + route.getName() + ", reason=" + reason);
            // Reacts only to an explicit stop, not to other unselect reasons, and only once
            // playback has started; every other unselection goes straight to the base class.
            if (MediaRouter.UNSELECT_REASON_STOPPED == reason &&
                    MediaPlaybackUtils.isPlaybackStarted(getMediaPlayerState())) {
                // The route extras carry the parcelable Device under this key; comparing its
                // identifier with the selected device keeps the unselection of some other route
                // from touching current playback.
                final Device device = route.getExtras().getParcelable("com.nordeto.simplecast.EXTRA_DEVICE");
                if (getSelectedDevice().getIdentifier().equals(device.getIdentifier())) {
                    // A device the provider still lists gets a real stop; one it no longer lists
                    // only has listeners told that UPnP playback is STOPPED, with no stop issued.
                    if (UpnpRouteProvider.getInstance(UpnpControllerActivity.this)
                            .providesDevice(getSelectedDevice())) {
                        MediaPlaybackUtils.stopPlayback(UpnpControllerActivity.this);
                    } else {
                        MediaPlaybackUtils.broadcastMediaPlayerStateChangedIntent(
                                UpnpControllerActivity.this,
                                MediaPlayerState.STOPPED,
                                DeviceType.UPNP);
                    }
                }
            }
            // Runs after any stop handling and for every reason, so the base class sees each
            // unselection.
            super.onRouteUnselected(router, route);
        }
    }
}
