/*
 * Part of the stand-in for Google Play services' Cast framework: the stand-in Cast receiver shows up
 * as this MediaRouter route of the Cast category, with its CastDevice in the route's extras. Its name
 * is the system property simplecast.castReceiverName ("Cast Receiver" when unset). Its player is the
 * CastSession's RemoteMediaClient.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

class CastReceiverProvider extends MediaRouteProvider {

    CastReceiverProvider(Context context, String category) {
        super(context);
        final String name = System.getProperty("simplecast.castReceiverName", "Cast Receiver");
        final String deviceId = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
        final Bundle extras = new Bundle();
        new CastDevice(deviceId, name).putInBundle(extras);
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(category);
        setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder(deviceId, name)
                        .addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setExtras(extras)
                        .build())
                .build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return new RouteController() {
        };
    }
}
