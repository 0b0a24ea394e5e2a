package com.nordeto.simplecast;

import com.koushikdutta.async.AsyncServer;
import com.nordeto.simplecast.server.MediaServerHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric gives each test a new Application but keeps the classes, so the app's process-wide
 * singletons would still hold the previous test's context: tests forget them first.
 */
public final class Singletons {

    private static final String[] CLASSES = {
            "com.nordeto.simplecast.utils.PreferencesHelper",
            "com.nordeto.simplecast.server.MediaServerHelper",
            "com.nordeto.simplecast.upnp.UpnpCoreHelper",
            "com.nordeto.simplecast.upnp.UpnpRouteProvider",
            "com.nordeto.simplecast.playback.CastPlayback",
            "androidx.localbroadcastmanager.content.LocalBroadcastManager",
            "com.nordeto.simplecast.playback.UpnpPlayback",
    };

    public static void reset() {
        // the previous test's media server holds port 8080 until it stops and AndroidAsync's
        // selector next wakes
        try {
            Field instance = MediaServerHelper.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
                ((MediaServerHelper) instance.get(null)).release();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AsyncServer.getDefault().run(() -> { });
        for (String name : CLASSES) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && field.getType().getName().equals(name)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
