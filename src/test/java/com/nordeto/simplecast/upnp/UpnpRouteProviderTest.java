/*
 * Runs a real jUPnP control point under Robolectric against a renderer in a separate process. It
 * checks that discovery turns the renderer into a MediaRouter route carrying its Device, and that
 * killing the process drops both the provider's device and the route. setUp first marks Wi-Fi as
 * the connected network, then starts the renderer, registers the provider with the router and
 * starts the UPnP helper. tearDown ends the process, releases the helper and blocks until jUPnP's
 * router is down, so the next test can start a new stack. Waits go through await, because
 * discovery results reach the router on the main looper.
 */
package com.nordeto.simplecast.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.nordeto.simplecast.Singletons;
import com.nordeto.simplecast.host.Host;
import com.nordeto.simplecast.host.UpnpRenderer;
import com.nordeto.simplecast.model.Device;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.transport.Router;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Renderer discovery and a renderer that leaves and comes back, against the stand-in renderer in
 * its own JVM (run inside build/netns).
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpRouteProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private Process mRenderer;
    private MediaRouter mRouter;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // Sets a connected Wi-Fi network as the active network in Robolectric's
        // ConnectivityManager before anything UPnP starts.
        shadowOf(mContext.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mRenderer = UpnpRenderer.start("Test Renderer");
        mRouter = MediaRouter.getInstance(mContext);
        mRouter.addProvider(UpnpRouteProvider.getInstance(mContext));
        // Called only to create the helper. tearDown reaches the same instance again through
        // getInstance to release it.
        UpnpCoreHelper.getInstance(mContext);
    }

    @After
    public void tearDown() throws Exception {
        mRenderer.destroy();
        // Waits for the renderer process to exit before the local stack is released.
        mRenderer.waitFor();
        // The router is taken before release so that awaitShutdown can still poll it after
        // release.
        Router router = UpnpCoreHelper.getInstance(mContext).getControlPoint().getProtocolFactory()
                .getUpnpService().getRouter();
        UpnpCoreHelper.getInstance(mContext).release();
        Host.awaitShutdown(router);
        // Drops the global MediaRouter so the next test registers its provider on a new one.
        MediaRouter.resetGlobalRouter();
    }

    @Test
    public void rendererShowsUpAsMediaRouterRoute() {
        MediaRouter.RouteInfo route = awaitRoute();
        assertEquals("Test Renderer", route.getName());
        Device device = Device.getFromBundle(route.getExtras());
        assertTrue(UpnpRouteProvider.getInstance(mContext).providesDevice(device));
        // A route id ends in ':' followed by the device identifier. The part before the colon is
        // not checked.
        assertTrue(route.getId().endsWith(":" + device.getIdentifier()));
    }

    @Test
    public void rendererGoneRemovesRoute() throws Exception {
        Device device = Device.getFromBundle(awaitRoute().getExtras());
        // Killing the process means the device goes away without any action from the test side.
        // The first wait is for the provider to drop the device, the second for the router to drop
        // its route.
        mRenderer.destroy();
        await(() -> !UpnpRouteProvider.getInstance(mContext).providesDevice(device));
        await(() -> findRoute() == null);
        assertFalse(UpnpRouteProvider.getInstance(mContext).providesDevice(device));
    }

    private MediaRouter.RouteInfo awaitRoute() {
        await(() -> findRoute() != null);
        return findRoute();
    }

    private MediaRouter.RouteInfo findRoute() {
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            // Only routes with the UPnP control category count, so the system's default route is
            // never returned.
            if (route.supportsControlCategory("com.nordeto.simplecast.CATEGORY_UPNP")) {
                return route;
            }
        }
        return null;
    }

    /** Idles the main looper, where jUPnP's threads post their news, until the condition holds. */
    static void await(BooleanSupplier condition) {
        // Allows 20 seconds in all. Each round idles the looper and sleeps 50 ms, so at most about
        // 400 rounds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once the deadline has passed and the condition still does not
            // hold.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt during the sleep fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
