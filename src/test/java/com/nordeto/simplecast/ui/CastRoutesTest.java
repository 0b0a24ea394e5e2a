/*
 * Checks receiver discovery and the sessions route selection starts. setUp starts a UPnP renderer
 * process named Test Renderer, installs the media folder, opens MediaBrowserActivity and waits
 * until the cast button's chooser lists exactly two routes, the Cast receiver and the renderer.
 * One test compares the listed names with the routes' own data; the other selects the Cast route,
 * then the UPnP route, then unselects, checking the session manager and the screen's selected
 * device at each step. route is package-visible and static, so CastPlaybackTest finds the Cast
 * route the same way.
 */
package com.nordeto.simplecast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.nordeto.simplecast.R;
import com.nordeto.simplecast.Singletons;
import com.nordeto.simplecast.host.Host;
import com.nordeto.simplecast.host.UpnpRenderer;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.DeviceType;
import com.nordeto.simplecast.upnp.UpnpCoreHelper;
import com.nordeto.simplecast.upnp.UpnpSession;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Receiver discovery and selection: the stand-in Cast receiver beside the stand-in UPnP renderer
 * (its own JVM; run inside build/netns) in MediaBrowserActivity's cast button, and the sessions
 * their routes start.
 */
@RunWith(RobolectricTestRunner.class)
public class CastRoutesTest {

    /**
     * The control category the app gives UPnP routes; the screen's selector includes it.
     */
    private static final String CATEGORY_UPNP = "com.nordeto.simplecast.CATEGORY_UPNP";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Derived from the app's receiver id, matching the Cast route's category.
     */
    private final String mCastCategory = CastMediaControlIntent.categoryForCast(mApp.getString(R.string.cast_app_id));
    private Process mRenderer;
    private MediaBrowserActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        mRenderer = UpnpRenderer.start("Test Renderer");
        Host.install(new File("src/test/resources/media"));
        mActivity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
        // Exactly two: the Cast receiver and Test Renderer; fewer means discovery is not finished.
        await(() -> listedRoutes().size() == 2);
    }

    @After
    public void tearDown() throws Exception {
        mRenderer.destroy();
        // Waiting for the exit keeps the renderer from lingering into the next test.
        mRenderer.waitFor();
        // Releases the jUPnP core, which setUp's renderer discovery started.
        UpnpCoreHelper.getInstance(mApp).release();
        MediaRouter.resetGlobalRouter();
    }

    /** Both kinds of receiver are listed in the cast button's chooser. */
    @Test
    public void castButtonListsCastReceiverBesideRenderer() {
        List<String> names = listedRoutes().stream().map(MediaRouter.RouteInfo::getName).collect(Collectors.toList());
        MediaRouter.RouteInfo cast = route(mCastCategory);
        assertTrue(names.contains("Test Renderer"));
        assertTrue(names.contains(cast.getName()));
        // The route's name must be the friendly name of the CastDevice stored in its extras.
        assertEquals(cast.getName(), CastDevice.getFromBundle(cast.getExtras()).getFriendlyName());
    }

    /** Selecting a receiver's route starts its session; unselecting ends it. */
    @Test
    public void selectingRoutesStartsAndEndsSessions() {
        MediaRouter router = MediaRouter.getInstance(mApp);
        SessionManager sessions = CastContext.getSharedInstance(mApp).getSessionManager();
        // Selecting the Cast route starts a Cast session and sets a CAST device named as the route
        // on the screen.
        router.selectRoute(route(mCastCategory));
        await(() -> mActivity.getSelectedDevice() != null);
        assertEquals(DeviceType.CAST, mActivity.getSelectedDevice().getDeviceType());
        assertEquals(route(mCastCategory).getName(), mActivity.getSelectedDevice().getName());
        assertNotNull(sessions.getCurrentCastSession());

        // Switching to the UPnP route replaces the session with an UpnpSession holding the Device
        // stored in that route's extras.
        router.selectRoute(route(CATEGORY_UPNP));
        await(() -> sessions.getCurrentSession() instanceof UpnpSession);
        Device renderer = Device.getFromBundle(route(CATEGORY_UPNP).getExtras());
        assertEquals(renderer, ((UpnpSession) sessions.getCurrentSession()).getDevice());
        await(() -> renderer.equals(mActivity.getSelectedDevice()));

        // Unselecting with reason STOPPED clears both the screen's device and the current session.
        router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        await(() -> mActivity.getSelectedDevice() == null);
        assertNull(sessions.getCurrentSession());
    }

    /** The routes the cast button's chooser lists: those matching MediaBrowserActivity's selector. */
    private List<MediaRouter.RouteInfo> listedRoutes() {
        // The selector comes from the toolbar's cast button, so the list matches what the chooser
        // would show.
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        MediaRouteSelector selector = ((MediaRouteActionProvider) MenuItemCompat.getActionProvider(
                toolbar.getMenu().findItem(R.id.media_route_menu_item))).getRouteSelector();
        return MediaRouter.getInstance(mApp).getRoutes().stream()
                .filter(r -> !r.isDefaultOrBluetooth() && r.isEnabled() && r.matchesSelector(selector))
                .collect(Collectors.toList());
    }

    /** The first route of the control category, or null. */
    static MediaRouter.RouteInfo route(String category) {
        // Null until a route of the category has been discovered, so callers poll it inside a
        // wait.
        return MediaRouter.getInstance(RuntimeEnvironment.getApplication()).getRoutes().stream()
                .filter(r -> r.supportsControlCategory(category)).findFirst().orElse(null);
    }

    private static void await(BooleanSupplier condition) {
        // Discovery over the network gets 20 seconds before the test fails.
        assertTrue("timed out", Host.idleUntil(condition, 20000));
    }
}
