/*
 * Checks from the user's side that clicking a library item on MediaBrowserActivity plays it on a
 * UPnP renderer or on the Cast receiver, and that the notification's Pause and Stop actions reach
 * the renderer. setUp clears every singleton and installs the media folder as the library.
 * castOnRenderer starts a renderer process, opens the screen, selects its route, clicks the item
 * and waits until the playback service reports PLAYING. The tests then ask the renderer for its
 * state over UPnP and read the service's notification. tearDown undoes the screen, service,
 * renderer and router in order, so the next test starts with none of them.
 */
package com.nordeto.simplecast.ui;

import static com.nordeto.simplecast.ui.MediaLibraryTest.await;
import static com.nordeto.simplecast.ui.MediaLibraryTest.list;
import static com.nordeto.simplecast.ui.MediaLibraryTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.material.tabs.TabLayout;
import com.nordeto.simplecast.R;
import com.nordeto.simplecast.Singletons;
import com.nordeto.simplecast.host.Host;
import com.nordeto.simplecast.host.UpnpRenderer;
import com.nordeto.simplecast.host.Wifi;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.service.MediaPlaybackService;
import com.nordeto.simplecast.upnp.UpnpCoreHelper;
import com.nordeto.simplecast.utils.CastMediaUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Casting and the notification actions from the user's side: an item clicked on the launcher screen
 * plays on the chosen receiver, fetched from the app's media server (run inside build/netns).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CastItemTest {

    /**
     * The library the app's media server serves; a test reads the same file back to compare it
     * with the bytes the renderer was given.
     */
    private static final File MEDIA = new File("src/test/resources/media").getAbsoluteFile();

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Set only by open(); tearDown destroys it unconditionally, so every test must open the
     * screen.
     */
    private ActivityController<MediaBrowserActivity> mController;
    /**
     * Null unless castOnRenderer started a renderer, which is why tearDown checks it.
     */
    private Process mRenderer;

    @Before
    public void setUp() {
        // Drops the app singletons a previous test left behind, so routes, sessions and helpers
        // start fresh.
        Singletons.reset();
        Host.install(MEDIA);
    }

    @After
    public void tearDown() throws Exception {
        // The screen goes through pause, stop and destroy in lifecycle order before the service it
        // talks to is stopped.
        mController.pause().stop().destroy();
        if (Host.service(MediaPlaybackService.class) != null) {
            // its onDestroy releases jUPnP and the media server
            mContext.stopService(new Intent(mContext, MediaPlaybackService.class));
            // Runs the queued work so the service's onDestroy actually happens before the renderer
            // is killed.
            Host.idle();
        } else {
            // With no playback service, nothing else releases the jUPnP core, so it is released
            // directly here.
            UpnpCoreHelper.getInstance(mContext).release();
        }
        if (mRenderer != null) {
            mRenderer.destroy();
            // Waiting for the exit keeps a renderer from the previous test from answering on the
            // network in the next one.
            mRenderer.waitFor();
        }
        // Without this, routes found in this test would still be listed in the next.
        MediaRouter.resetGlobalRouter();
    }

    /** The renderer fetches the clicked image from the media server and plays it. */
    @Test
    public void clickedImagePlaysOnTheUpnpRenderer() throws Exception {
        // Tab 0 holds the images, so this clicks the picture titled beach.
        castOnRenderer(0, "beach");

        assertEquals(TransportState.PLAYING, transportInfo().getCurrentTransportState());
        // The track URI the renderer was handed must point at this host's Wi-Fi address on port
        // 8080, where the app's media server listens.
        String uri = positionInfo().getTrackURI();
        assertTrue(uri, uri.startsWith("http://" + Wifi.address().getHostAddress() + ":8080/"));
        // Fetching that URI proves the server hands out exactly the bytes of beach.png.
        try (InputStream in = new URL(uri).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(MEDIA, "beach.png").toPath()), in.readAllBytes());
        }
        // The service's foreground notification is titled with the clicked item.
        Notification notification = shadowOf(Host.service(MediaPlaybackService.class)).getLastForegroundNotification();
        assertEquals("beach", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    /** The Cast receiver loads the clicked video from the media server and plays it. */
    @Test
    public void clickedVideoPlaysOnTheCastReceiver() {
        MediaBrowserActivity activity = open();
        // The Cast route's control category is derived from the app's receiver id, so the
        // chooser's Cast entry is found by it.
        String castCategory = CastMediaControlIntent.categoryForCast(mContext.getString(R.string.cast_app_id));
        selectRoute(activity, castCategory);
        click(activity, 1, "clip");

        // await polls the Cast player state until it reaches PLAYING or the wait fails.
        assertTrue(await(() -> CastMediaUtils.getMediaPlayerState(mContext) == MediaStatus.PLAYER_STATE_PLAYING));
        // The receiver's log line must name an mp4 served by this host's media server on port 8080
        // with a numeric path, answered with HTTP 200.
        assertTrue(ShadowLog.getLogsForTag("RemoteMediaClient").stream().anyMatch(log -> log.msg.matches(
                "Cast receiver fetched http://" + Wifi.address().getHostAddress() + ":8080/\\d+\\.mp4: HTTP 200")));
        assertTrue(await(() -> shadowOf(Host.service(MediaPlaybackService.class)).getLastForegroundNotification() != null));
    }

    /** The playback notification's Pause and Stop actions pause and stop the renderer. */
    @Test
    public void notificationActionsPauseAndStopTheUpnpRenderer() throws Exception {
        // Tab 1 holds the videos; a video gives a playback that can be paused.
        castOnRenderer(1, "clip");
        // Sending the action's PendingIntent is what a tap on the notification button does.
        notificationAction(R.string.label_pause).send();
        // The service must see PAUSED first; only then is the renderer's own state asked, which
        // must be PAUSED_PLAYBACK.
        assertTrue(await(() -> MediaPlayerState.PAUSED.equals(Host.service(MediaPlaybackService.class).getPlaybackState())));
        assertEquals(TransportState.PAUSED_PLAYBACK, transportInfo().getCurrentTransportState());
        // the user looks at the paused video for a second; the renderer's news comes meanwhile
        Host.idleUntil(() -> false, 1000);

        notificationAction(R.string.label_stop).send();
        assertTrue(await(() -> MediaPlayerState.STOPPED.equals(Host.service(MediaPlaybackService.class).getPlaybackState())));
        assertEquals(TransportState.STOPPED, transportInfo().getCurrentTransportState());
        // Stopping must also remove the notification, leaving the NotificationManager empty.
        assertTrue(await(() -> shadowOf(mContext.getSystemService(NotificationManager.class)).size() == 0));
    }

    /** The user picks the renderer in the cast button's chooser and clicks the item; it plays. */
    private MediaBrowserActivity castOnRenderer(int tab, String title) throws Exception {
        // The name the renderer announces; its route appears under it in the cast button's
        // chooser.
        mRenderer = UpnpRenderer.start("Living Room TV");
        MediaBrowserActivity activity = open();
        // The control category UPnP routes carry; the Cast route does not match it.
        selectRoute(activity, "com.nordeto.simplecast.CATEGORY_UPNP");
        click(activity, tab, title);
        // The service may not exist yet, so it is checked for null before its state is read.
        assertTrue(await(() -> Host.service(MediaPlaybackService.class) != null
                && MediaPlayerState.PLAYING.equals(Host.service(MediaPlaybackService.class).getPlaybackState())));
        return activity;
    }

    private MediaBrowserActivity open() {
        // setup() runs create, start and resume; idling afterwards lets the library load and
        // discovery begin.
        mController = Robolectric.buildActivity(MediaBrowserActivity.class).setup();
        Host.idle();
        return mController.get();
    }

    private void selectRoute(MediaBrowserActivity activity, String category) {
        // The lambda cannot assign a local variable, so the found route is kept in an
        // AtomicReference.
        AtomicReference<MediaRouter.RouteInfo> route = new AtomicReference<>();
        assertTrue(await(() -> {
            // Every route of the category is visited and the last one wins; the wait ends once any
            // is found.
            for (MediaRouter.RouteInfo info : MediaRouter.getInstance(activity).getRoutes()) {
                if (info.supportsControlCategory(category)) {
                    route.set(info);
                }
            }
            return route.get() != null;
        }));
        route.get().select();
        // Selecting a route only takes effect asynchronously; the screen must record the device
        // before an item is clicked.
        assertTrue(await(() -> activity.getSelectedDevice() != null));
    }

    /**
     * Selects the tab, waits until a row titled title shows, then clicks each list child whose row
     * has that title in column 0, assuming rows and children share indexes.
     */
    private static void click(MediaBrowserActivity activity, int tab, String title) {
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(tab).select();
        assertTrue(await(() -> rows(activity).stream().anyMatch(row -> row.get(0).equals(title))));
        // rows is asked again on each pass, so the list is read as it stands at that moment.
        for (int i = 0; i < rows(activity).size(); i++) {
            if (rows(activity).get(i).get(0).equals(title)) {
                list(activity).getChildAt(i).performClick();
            }
        }
    }

    /**
     * Waits until any posted notification has an action titled with the label's string and returns
     * its PendingIntent; actions may be null on a notification without buttons.
     */
    private android.app.PendingIntent notificationAction(int label) {
        AtomicReference<android.app.PendingIntent> intent = new AtomicReference<>();
        assertTrue(await(() -> {
            for (Notification notification : shadowOf(mContext.getSystemService(NotificationManager.class)).getAllNotifications()) {
                for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                    // The action title is a CharSequence, so contentEquals compares its text
                    // rather than its object.
                    if (mContext.getString(label).contentEquals(notification.actions[i].title)) {
                        intent.set(notification.actions[i].actionIntent);
                    }
                }
            }
            return intent.get() != null;
        }));
        return intent.get();
    }

    /** Asks the renderer itself, as any control point on the network can. */
    private TransportInfo transportInfo() throws Exception {
        // execute returns a Future; get() blocks until the callback has run, and a failure leaves
        // the reference null so assertNotNull fails the test.
        AtomicReference<TransportInfo> info = new AtomicReference<>();
        UpnpCoreHelper upnp = UpnpCoreHelper.getInstance(mContext);
        // The query goes to the AVTransport service UpnpCoreHelper holds for the renderer, the
        // same service the app controls.
        upnp.getControlPoint().execute(new GetTransportInfo(upnp.getAVTransportService()) {
            @Override
            public void received(ActionInvocation invocation, TransportInfo transportInfo) {
                info.set(transportInfo);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        }).get();
        assertNotNull(info.get());
        return info.get();
    }

    private PositionInfo positionInfo() throws Exception {
        // Same pattern as transportInfo, asking for the position info whose track URI names what
        // the renderer plays.
        AtomicReference<PositionInfo> info = new AtomicReference<>();
        UpnpCoreHelper upnp = UpnpCoreHelper.getInstance(mContext);
        upnp.getControlPoint().execute(new GetPositionInfo(upnp.getAVTransportService()) {
            @Override
            public void received(ActionInvocation invocation, PositionInfo positionInfo) {
                info.set(positionInfo);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        }).get();
        assertNotNull(info.get());
        return info.get();
    }
}
