package com.nordeto.simplecast.upnp;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.nordeto.simplecast.AppKeys;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.utils.LogHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Publishes one MediaRouter route per UPnP MediaRenderer that UpnpCoreHelper reports. A route has
 * the device identifier as id, the device name, the UPnP control category and the Device in its
 * extras under EXTRA_DEVICE; selecting it starts an UpnpSession through the session manager.
 */
public final class UpnpRouteProvider extends MediaRouteProvider {

    private static final String TAG = LogHelper.makeLogTag(UpnpRouteProvider.class);

    private static final String CATEGORY_UPNP = "com.nordeto.simplecast.CATEGORY_UPNP";

    private static UpnpRouteProvider INSTANCE;

    /**
     * The devices that have a route, by identifier, in the order they were found.
     */
    private final Map<String, Device> mDevices = new LinkedHashMap<>();

    /**
     * One provider per process, since UpnpCoreHelper keeps reporting to the one it got first.
     */
    public static synchronized UpnpRouteProvider getInstance(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = new UpnpRouteProvider(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private UpnpRouteProvider(final Context context) {
        super(context);
    }

    /**
     * Adds the device's route, or renames it when the device is known.
     */
    public void addDevice(final Device device) {
        LogHelper.d(TAG, "Add route for device " + device);
        mDevices.put(device.getIdentifier(), device);
        publishRoutes();
    }

    /**
     * To the screens, a UPnP route stopped while the provider no longer has its device means that
     * the device left the network (they broadcast STOPPED then), so a selected route of the device
     * is stopped before it goes.
     */
    public void removeDevice(final Device device) {
        if (mDevices.remove(device.getIdentifier()) != null) {
            LogHelper.d(TAG, "Removed route for device " + device);
            final MediaRouter router = MediaRouter.getInstance(getContext());
            if (device.equals(Device.getFromBundle(router.getSelectedRoute().getExtras()))) {
                router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
            }
            publishRoutes();
        }
    }

    /**
     * True while the device has a route, i.e. the renderer is still on the network.
     */
    public boolean providesDevice(final Device device) {
        return device != null && mDevices.containsKey(device.getIdentifier());
    }

    /**
     * Called when the activity that registered the provider goes away: the routes go with it, so
     * none outlives the UPnP stack that reported it (MediaPlaybackService releases the stack).
     * UpnpCoreHelper reports each renderer again when it answers the next activity's search.
     */
    public void release() {
        LogHelper.d(TAG, "Release " + mDevices.size() + " routes");
        mDevices.clear();
        publishRoutes();
    }

    @Override
    public RouteController onCreateRouteController(final String routeId) {
        // The session manager does the work of a selected route; its controller has nothing to do.
        return mDevices.containsKey(routeId) ? new RouteController() { } : null;
    }

    private void publishRoutes() {
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(CATEGORY_UPNP);

        final MediaRouteProviderDescriptor.Builder builder =
                new MediaRouteProviderDescriptor.Builder();
        for (final Device device : mDevices.values()) {
            final Bundle extras = new Bundle();
            extras.putParcelable(AppKeys.EXTRA_DEVICE, device);
            builder.addRoute(new MediaRouteDescriptor.Builder(device.getIdentifier(), device.getName())
                    .addControlFilter(filter)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                    .setExtras(extras)
                    .build());
        }
        setDescriptor(builder.build());
    }
}
