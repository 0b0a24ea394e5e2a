package com.nordeto.simplecast.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.jupnp.transport.Router;
import org.jupnp.transport.RouterException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stands in for the phone around the app, in one call for a test or the start: the folder is the
 * phone's storage (external storage directory and MediaStore), Wi-Fi is connected, the user has
 * granted the permissions the app asks for, and {@link #idle()} runs what the phone runs between
 * the user's steps (started services, the main thread's queue).
 */
public final class Host {

    private static StartedServices sServices;

    private Host() {
    }

    public static void install(File folder) {
        Application application = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageDirectory(folder.getAbsoluteFile().toPath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media").setFolder(folder);
        Wifi.connect(application);
        try {
            String[] permissions = application.getPackageManager().getPackageInfo(application.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(application).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        sServices = new StartedServices(application);
    }

    /**
     * Runs the started services and the main looper until neither has anything left to do now.
     */
    public static void idle() {
        do {
            sServices.run();
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
    }

    /**
     * Idles, with short sleeps that let background threads post, until the condition holds or the
     * time is up; answers whether it holds.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Waits until the router of a released jUPnP stack is down: jUPnP shuts down on a thread of its
     * own, which must be done before the next stack starts.
     */
    public static void awaitShutdown(Router router) {
        if (!idleUntil(() -> {
            try {
                return !router.isEnabled();
            } catch (RouterException e) {
                throw new IllegalStateException(e);
            }
        }, 20000)) {
            throw new IllegalStateException("jUPnP did not shut down");
        }
    }

    /**
     * The running instance of a service the app started, or null.
     */
    public static <T extends Service> T service(Class<T> serviceClass) {
        return sServices.get(serviceClass);
    }

    /**
     * The user answers the activity's last permission request: allows or denies all it asked for.
     */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
