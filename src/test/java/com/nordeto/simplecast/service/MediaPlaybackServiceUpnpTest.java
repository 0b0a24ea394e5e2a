/*
 * Integration tests that run the launcher activity and MediaPlaybackService against a renderer
 * running as a separate process, checking route selection, casting, playback control, renderer
 * events and loss of the renderer. setUp installs the media folder, starts the renderer and builds
 * the activity. It also registers a local receiver that appends each matching broadcast to
 * mBroadcasts in arrival order. Each test acts through MediaRouter route selection, the activity's
 * item click or MediaPlaybackUtils, then calls await, which keeps pumping services and the main
 * looper until mBroadcasts or a service query shows the expected outcome. tearDown takes the
 * Router before anything is released, then ends the activity, the service or helper, the renderer
 * process and the router, in that order.
 */
package com.nordeto.simplecast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouter;

import com.nordeto.simplecast.Singletons;
import com.nordeto.simplecast.host.Host;
import com.nordeto.simplecast.host.UpnpRenderer;
import com.nordeto.simplecast.model.ActionInvocationResult;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.model.MediaType;
import com.nordeto.simplecast.model.SortMode;
import com.nordeto.simplecast.model.SortOrder;
import com.nordeto.simplecast.model.SortType;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.ui.MediaBrowserActivity;
import com.nordeto.simplecast.upnp.UpnpCoreHelper;
import com.nordeto.simplecast.utils.MediaPlaybackUtils;
import com.nordeto.simplecast.utils.MediaUtils;
import com.nordeto.simplecast.utils.UpnpUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.support.avtransport.callback.GetMediaInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;
import org.jupnp.support.model.item.Item;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.jetty.JettyServletContainer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Renderer selection, casting, control, events and a lost route against the stand-in renderer in
 * its own JVM (run inside build/netns): the launcher selects the renderer's route from the chooser,
 * an item clicked there goes to MediaPlaybackService, which drives the renderer through
 * PlaybackManager and UpnpPlayback; the renderer fetches the item from the app's MediaServer.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceUpnpTest {

    /**
     * Used both as the folder Host.install serves as the phone's library and as the path item()
     * filters the media store by, so both name the same directory.
     */
    private static final File MEDIA = new File("src/test/resources/media").getAbsoluteFile();
    /**
     * Extra under which state broadcasts carry a MediaPlayerState; cast and hasState compare its
     * value.
     */
    private static final String EXTRA_PLAYER_STATE = "com.nordeto.simplecast.EXTRA_PLAYER_STATE";

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Cleared by cast and by some tests, so a check counts only broadcasts that arrived after that
     * point.
     */
    private final List<Intent> mBroadcasts = new ArrayList<>();
    /**
     * Appends in delivery order, which cast relies on when it matches states as an ordered
     * sequence.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBroadcasts.add(intent);
        }
    };
    /**
     * Reassigned when a test restarts the renderer, so tearDown always destroys the process that
     * is currently running.
     */
    private Process mRenderer;
    private ActivityController<MediaBrowserActivity> mActivity;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Host.install(MEDIA);
        // Started before the activity is built so its route can be discovered; selectRenderer
        // still waits until the route actually shows up.
        mRenderer = UpnpRenderer.start("Test Renderer");
        // jUPnP stacks of earlier tests, never released, hold this JVM's one Jetty server, where
        // this test's stack must receive the renderer's events
        JettyServletContainer.INSTANCE.stopIfRunning();
        // setup() takes the activity through create, start and resume, so it is in the foreground
        // when a test begins.
        mActivity = Robolectric.buildActivity(MediaBrowserActivity.class).setup();
        // Only these actions are recorded; a broadcast with any other action never reaches
        // mBroadcasts, so has() cannot see it.
        IntentFilter filter = new IntentFilter(MediaPlaybackUtils.ACTION_MEDIA_PLAYER_STATE_CHANGED);
        filter.addAction(MediaPlaybackUtils.ACTION_MEDIA_PLAYER_STATE_OBTAINED);
        filter.addAction(MediaPlaybackUtils.ACTION_PLAYBACK_TIME_OBTAINED);
        filter.addAction(MediaPlaybackUtils.ACTION_MUTE_STATE_CHANGED);
        filter.addAction(MediaPlaybackUtils.ACTION_MUTE_STATE_OBTAINED);
        filter.addAction("com.nordeto.simplecast.ACTION_SUPPORT_MIMETYPE");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistered first, so broadcasts sent during shutdown are not recorded.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        // Taken while the helper still holds its control point, ahead of the release below; it is
        // handed to Host.awaitShutdown at the end.
        Router router = UpnpCoreHelper.getInstance(mContext).getControlPoint().getProtocolFactory()
                .getUpnpService().getRouter();
        mActivity.pause().stop().destroy();
        // The helper is released directly in the else branch when no MediaPlaybackService is
        // running, for example after a test that never cast.
        if (Host.service(MediaPlaybackService.class) != null) {
            // its onDestroy releases UPnP and the media server
            mContext.stopService(new Intent(mContext, MediaPlaybackService.class));
            // Runs the stop request so the service's onDestroy completes before the renderer
            // process is killed.
            Host.idle();
        } else {
            UpnpCoreHelper.getInstance(mContext).release();
        }
        mRenderer.destroy();
        // Waiting for the process to exit means the next test's renderer, started under the same
        // name, does not overlap with this one.
        mRenderer.waitFor();
        Host.awaitShutdown(router);
        // Clears the routes this test discovered, so the next test's activity starts with none.
        MediaRouter.resetGlobalRouter();
    }

    @Test
    public void selectingTheRendererFindsItsServicesAndSubscribes() throws Exception {
        Device device = selectRenderer();
        UpnpCoreHelper upnp = UpnpCoreHelper.getInstance(mContext);
        // The helper's device equals the device stored in the selected route's extras bundle.
        assertEquals(device, upnp.getDevice());
        assertNotNull(upnp.getAVTransportService());
        assertNotNull(upnp.getRenderingControlService());
        assertNotNull(upnp.getConnectionManagerService());
        assertTrue(upnp.hasRelTimeSeekModeCapability());
        assertTrue(upnp.hasSetMuteCapability());
        // The private map of subscription callbacks is read by reflection; its keys are service
        // type names.
        Field field = UpnpCoreHelper.class.getDeclaredField("mSubscriptionCallbacks");
        field.setAccessible(true);
        Map<?, ?> subscriptions = (Map<?, ?>) field.get(upnp);
        // Awaited because subscriptions complete asynchronously; the set comparison requires
        // exactly these three services and no others.
        await(() -> subscriptions.keySet().equals(Set.of("AVTransport", "RenderingControl", "ConnectionManager")));
    }

    @Test
    public void castsAnImageThenAVideoThatTheRendererFetches() throws Exception {
        selectRenderer();
        MediaItem image = item(MediaType.IMAGE, "beach.png");
        cast(image, MediaPlayerState.PLAYING);
        assertRendererHolds(image, "object.item.imageItem");

        MediaItem video = item(MediaType.VIDEO, "clip.mp4");
        // the image is stopped first
        cast(video, MediaPlayerState.STOPPED, MediaPlayerState.PLAYING);
        // The resource's duration uses the H:MM:SS.mmm form, so the 2 s clip shows as 0:00:02.000.
        assertEquals("0:00:02.000", assertRendererHolds(video, "object.item.videoItem").getDuration());

        // the image cast next ends the polling of the video's position
        cast(image, MediaPlayerState.STOPPED, MediaPlayerState.PLAYING);
        // After an image replaces the playing video, the service's progress listener must be null,
        // meaning no more position polling.
        Field polling = MediaPlaybackService.class.getDeclaredField("mProgressListener");
        polling.setAccessible(true);
        assertNull(polling.get(Host.service(MediaPlaybackService.class)));
    }

    @Test
    public void pauseSeekMuteAndStopReachTheRenderer() throws Exception {
        selectRenderer();
        cast(item(MediaType.VIDEO, "clip.mp4"), MediaPlayerState.PLAYING);
        MediaPlaybackUtils.pausePlayback(mContext);
        awaitState(MediaPlayerState.PAUSED);
        // Each control call below is followed by waiting for its own state broadcast, so the calls
        // reach the renderer one after another.
        MediaPlaybackUtils.seekToPlaybackPosition(mContext, 1);
        awaitState(MediaPlayerState.SEEKED);
        MediaPlaybackUtils.setMute(mContext, true);
        await(() -> has(MediaPlaybackUtils.ACTION_MUTE_STATE_CHANGED, "com.nordeto.simplecast.EXTRA_MUTED", true));

        // the renderer's own answers
        MediaPlaybackUtils.requestMediaPlayerState(mContext);
        // Expects PAUSED rather than SEEKED, because this state is what the renderer itself
        // reports and the renderer was paused before the seek.
        await(() -> has(MediaPlaybackUtils.ACTION_MEDIA_PLAYER_STATE_OBTAINED, EXTRA_PLAYER_STATE,
                MediaPlayerState.PAUSED));
        MediaPlaybackUtils.requestMuteState(mContext);
        await(() -> has(MediaPlaybackUtils.ACTION_MUTE_STATE_OBTAINED, "com.nordeto.simplecast.EXTRA_MUTED", true));

        MediaPlaybackUtils.stopPlayback(mContext);
        awaitState(MediaPlayerState.STOPPED);
    }

    @Test
    public void rendererEventsAndPollingFollowTheMediaToItsEnd() throws Exception {
        selectRenderer();
        cast(item(MediaType.IMAGE, "beach.png"), MediaPlayerState.PLAYING);
        // The pause is issued at the renderer, so the PAUSED broadcast proves that event
        // subscriptions reach the app.
        pauseAtTheRenderer();

        cast(item(MediaType.VIDEO, "clip.mp4"), MediaPlayerState.STOPPED, MediaPlayerState.PLAYING);
        // 1L is a Long, so has() only matches if the time extra is also a Long.
        await(() -> has(MediaPlaybackUtils.ACTION_PLAYBACK_TIME_OBTAINED, "com.nordeto.simplecast.EXTRA_PLAYBACK_TIME", 1L));
        // the 2 s clip ends
        await(() -> Host.service(MediaPlaybackService.class).getPlaybackState() == MediaPlayerState.STOPPED);

        // cast again: the new playback's first position, zero, is no end of it
        cast(item(MediaType.VIDEO, "clip.mp4"), MediaPlayerState.PLAYING);
        // mBroadcasts was cleared by cast, so any time broadcast matched here comes from the new
        // playback.
        await(() -> mBroadcasts.stream().anyMatch(i -> MediaPlaybackUtils.ACTION_PLAYBACK_TIME_OBTAINED.equals(i.getAction())));
        // Still PLAYING after the first position report, so a position of zero at the start was
        // not treated as the end of the media.
        assertEquals(MediaPlayerState.PLAYING, Host.service(MediaPlaybackService.class).getPlaybackState());
        // While casting, the service keeps at least one notification posted.
        assertFalse(shadowOf(mContext.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void theRendererSelectedNextSendsTheEventsInsteadOfTheFirst() throws Exception {
        // A second renderer, so two UPnP routes are available to choose from.
        Process other = UpnpRenderer.start("Other Renderer");
        try {
            Device first = selectRenderer();
            // Waits for both routes before picking, otherwise the filter below could find no match
            // and get() would throw.
            await(() -> upnpRoutes().size() == 2);
            // Picks the route whose device differs from the one selected first.
            MediaRouter.RouteInfo next = upnpRoutes().stream()
                    .filter(route -> !first.equals(Device.getFromBundle(route.getExtras()))).findFirst().get();
            MediaRouter.getInstance(mContext).selectRoute(next);
            // The activity's selected device follows the route change.
            await(() -> next.getName().equals(mActivity.get().getSelectedDevice().getName()));
            cast(item(MediaType.IMAGE, "beach.png"), MediaPlayerState.PLAYING);
            // The pause goes to the helper's current AVTransport service, so the PAUSED state can
            // only come from events of the renderer selected second.
            pauseAtTheRenderer();
        } finally {
            // Destroyed in finally so the extra process ends even when an assertion fails;
            // mRenderer is left to tearDown.
            other.destroy();
            other.waitFor();
        }
    }

    @Test
    public void rendererGoneWhilePlayingBroadcastsStopped() throws Exception {
        selectRenderer();
        cast(item(MediaType.IMAGE, "beach.png"), MediaPlayerState.PLAYING);
        // Cleared so the STOPPED awaited below can only come from losing the renderer.
        mBroadcasts.clear();
        mRenderer.destroy();
        awaitState(MediaPlayerState.STOPPED);
        assertNull(mActivity.get().getSelectedDevice());
    }

    @Test
    public void aRendererThatComesBackIsSelectedAgain() throws Exception {
        Device device = selectRenderer();
        // in the background the launcher keeps its session while the renderer is gone
        mActivity.pause();
        mRenderer.destroy();
        mRenderer.waitFor();
        // The UPnP route disappears while the activity is paused.
        await(() -> upnpRoute() == null);
        mRenderer = UpnpRenderer.start("Test Renderer");
        mActivity.resume();
        // After resume the reappearing route becomes selected without any selectRoute call from
        // the test.
        await(() -> upnpRoute() != null && upnpRoute().isSelected());
        // The reselected route carries the same device as before the loss.
        assertEquals(device, Device.getFromBundle(upnpRoute().getExtras()));
    }

    @Test
    public void theLauncherOpenedAgainListsTheRenderer() {
        // Needs no selection: the route only has to be discovered.
        await(() -> upnpRoute() != null);
        // closed for good, not recreated: it removes and releases the route provider
        mActivity.pause().stop().destroy();
        // A fresh activity, built after the previous one was destroyed, must discover the renderer
        // again.
        mActivity = Robolectric.buildActivity(MediaBrowserActivity.class).setup();
        await(() -> upnpRoute() != null);
    }

    @Test
    public void anUnsupportedTypeReportsTheFailureWithTheType() throws Exception {
        selectRenderer();
        MediaItem item = item(MediaType.IMAGE, "beach.png");
        // The mime type is changed so the renderer's supported-type check is expected to fail.
        item.setMimeType("image/gif");
        mActivity.get().onClickMediaItem(item);
        // The support check's broadcast carries FAILURE as its invocation result.
        await(() -> has("com.nordeto.simplecast.ACTION_SUPPORT_MIMETYPE",
                "com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT", ActionInvocationResult.FAILURE));
        // The toast names the rejected type, here image/gif.
        assertEquals("The receiver does not support this type of media: image/gif", ShadowToast.getTextOfLatestToast());
        // A failed type check must not lead to any PLAYING broadcast.
        assertFalse(hasState(MediaPlayerState.PLAYING));
    }

    @Test
    public void aStoppedEventWhileNotStartedIsIgnored() throws Exception {
        selectRenderer();
        cast(item(MediaType.IMAGE, "beach.png"), MediaPlayerState.PLAYING);
        MediaPlaybackUtils.stopPlayback(mContext);
        awaitState(MediaPlayerState.STOPPED);
        mBroadcasts.clear();
        // Delivers the LastChange text straight to the service through its event action, the same
        // way an event from the renderer would arrive.
        mContext.startService(new Intent(mContext, MediaPlaybackService.class)
                .setAction(MediaPlaybackService.ACTION_HANDLE_UPNP_SERVICE_EVENT)
                .putExtra("com.nordeto.simplecast.EXTRA_LASTCHANGE_STRING", stoppedEvent(TransportStatus.OK)));
        // One second of wall-clock time with the loopers pumped gives the event time to be handled
        // before the negative check.
        idle(1000);
        assertFalse(hasState(MediaPlayerState.STOPPED));
    }

    @Test
    public void aStoppedEventWithAStatusOtherThanOkIsIgnored() throws Exception {
        selectRenderer();
        cast(item(MediaType.IMAGE, "beach.png"), MediaPlayerState.PLAYING);
        mBroadcasts.clear();
        // Playback is running, but the transport status is not OK, so this STOPPED event must not
        // end playback.
        UpnpUtils.handleLastChangeEvent(mContext, stoppedEvent(TransportStatus.ERROR_OCCURRED));
        idle(1000);
        assertFalse(hasState(MediaPlayerState.STOPPED));
        // the same way, a STOPPED event with status OK ends the playback
        UpnpUtils.handleLastChangeEvent(mContext, stoppedEvent(TransportStatus.OK));
        awaitState(MediaPlayerState.STOPPED);
    }

    /** Selects the renderer's route as the cast button's chooser does; answers its device. */
    private Device selectRenderer() {
        // Waits for discovery, since the route appears asynchronously after the activity starts.
        await(() -> upnpRoute() != null);
        MediaRouter.RouteInfo route = upnpRoute();
        MediaRouter.getInstance(mContext).selectRoute(route);
        await(() -> mActivity.get().getSelectedDevice() != null);
        // The activity's selected device takes its name from the chosen route.
        assertEquals(route.getName(), mActivity.get().getSelectedDevice().getName());
        return Device.getFromBundle(route.getExtras());
    }

    private MediaRouter.RouteInfo upnpRoute() {
        List<MediaRouter.RouteInfo> routes = upnpRoutes();
        // The first UPnP route, in the order MediaRouter lists its routes; null when none is known
        // yet.
        return routes.isEmpty() ? null : routes.get(0);
    }

    private List<MediaRouter.RouteInfo> upnpRoutes() {
        List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(mContext).getRoutes()) {
            // Keeps only routes that offer the app's UPnP control category, which leaves out
            // routes of other kinds, such as the default one.
            if (route.supportsControlCategory("com.nordeto.simplecast.CATEGORY_UPNP")) {
                routes.add(route);
            }
        }
        return routes;
    }

    /** Pauses at the selected renderer itself: the app hears of it only by its LastChange event. */
    private void pauseAtTheRenderer() {
        UpnpCoreHelper upnp = UpnpCoreHelper.getInstance(mContext);
        // The failure callback is empty; a failed Pause shows up only as awaitState timing out.
        upnp.executeAction(new Pause(upnp.getAVTransportService()) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        awaitState(MediaPlayerState.PAUSED);
    }

    /** The item as the images or videos tab reads it from the media store. */
    private MediaItem item(MediaType type, String name) {
        // loadInBackground runs the loader's query on the calling thread; try-with-resources
        // closes the cursor on every path out.
        try (Cursor cursor = MediaUtils.newCursorLoaderForMediaItems(mContext,
                new SortMode(SortType.NAME, SortOrder.ASC), MEDIA.getPath(), type).loadInBackground()) {
            while (cursor.moveToNext()) {
                // Images and videos are read from the cursor by separate getters, chosen by the
                // type asked for.
                MediaItem item = type == MediaType.IMAGE ? MediaUtils.getImageItem(cursor) : MediaUtils.getVideoItem(cursor);
                if (name.equals(item.getDisplayName())) {
                    return item;
                }
            }
        }
        // Reached only when no row's display name equals the requested name.
        throw new AssertionError("No " + name);
    }

    /** Clicks the item in the launcher and waits for the player states broadcast in this order. */
    private void cast(MediaItem item, MediaPlayerState... states) {
        // Cleared before the click so state broadcasts from earlier actions cannot satisfy the
        // wait.
        mBroadcasts.clear();
        mActivity.get().onClickMediaItem(item);
        // The states are matched as a subsequence: for STOPPED, PLAYING and broadcasts PLAYING,
        // STOPPED, PAUSED, PLAYING, next becomes 1 at STOPPED and 2 at the last PLAYING, so the
        // wait ends; the earlier PLAYING did not count.
        await(() -> {
            int next = 0;
            for (Intent intent : mBroadcasts) {
                if (next < states.length && MediaPlaybackUtils.ACTION_MEDIA_PLAYER_STATE_CHANGED.equals(intent.getAction())
                        && states[next].equals(intent.getSerializableExtra(EXTRA_PLAYER_STATE))) {
                    next++;
                }
            }
            return next == states.length;
        });
    }

    /** Asks the renderer what it holds: the item's address, with DIDL-Lite metadata naming it. */
    private Res assertRendererHolds(MediaItem item, String upnpClass) throws Exception {
        // The callback runs on a jUPnP thread, so the answer is handed over through an
        // AtomicReference and polled by await.
        AtomicReference<MediaInfo> info = new AtomicReference<>();
        UpnpCoreHelper upnp = UpnpCoreHelper.getInstance(mContext);
        upnp.executeAction(new GetMediaInfo(upnp.getAVTransportService()) {
            @Override
            public void received(ActionInvocation<?> invocation, MediaInfo mediaInfo) {
                info.set(mediaInfo);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        await(() -> info.get() != null);
        // The renderer must hold the same address the app builds for the item.
        String uri = MediaUtils.getMediaUri(mContext, item).toString();
        assertEquals(uri, info.get().getCurrentURI());
        // The metadata is DIDL-Lite text; its first item describes what was cast.
        Item didl = new DIDLParser().parse(info.get().getCurrentURIMetaData()).getItems().get(0);
        assertEquals(item.getTitle(), didl.getTitle());
        assertEquals(upnpClass, didl.getClazz().getValue());
        // The content format in the resource's protocol info must equal the item's mime type.
        assertEquals(item.getMimeType(), didl.getFirstResource().getProtocolInfo().getContentFormat());
        assertEquals(uri, didl.getFirstResource().getValue());
        // Returned so the caller can check further resource fields, such as the duration.
        return didl.getFirstResource();
    }

    private static String stoppedEvent(TransportStatus status) {
        // Builds the LastChange text that an AVTransport event carries, with the transport in
        // STOPPED and the given status, under instance 0.
        LastChange change = new LastChange(new AVTransportLastChangeParser());
        change.setEventedValue(0, new AVTransportVariable.TransportState(TransportState.STOPPED),
                new AVTransportVariable.TransportStatus(status));
        return change.toString();
    }

    private void awaitState(MediaPlayerState state) {
        await(() -> hasState(state));
    }

    private boolean hasState(MediaPlayerState state) {
        // Only state-change broadcasts are searched; states that are merely obtained, such as
        // replies to requestMediaPlayerState, do not count.
        return has(MediaPlaybackUtils.ACTION_MEDIA_PLAYER_STATE_CHANGED, EXTRA_PLAYER_STATE, state);
    }

    /** Whether a broadcast of the action with the extra's value came since the list was cleared. */
    private boolean has(String action, String key, Object value) {
        for (Intent intent : mBroadcasts) {
            // The expected value's equals decides the match, so the extra's type must agree, for
            // example a Long 1L against an Integer 1 fails.
            if (action.equals(intent.getAction()) && value.equals(intent.getExtras().get(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A wall-clock wait built on await, so services and the main looper keep running while it
     * passes.
     */
    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    /**
     * Runs the started services and the main looper, where jUPnP's threads post, until the
     * condition holds; the phone's clock runs on meanwhile, so the app's delayed posts come due.
     */
    private static void await(BooleanSupplier condition) {
        // Every wait has 20 s of real time, after which the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.idle();
            // Advancing the main looper's clock by 50 ms per round lets delayed posts come due,
            // and the real 50 ms sleep after it gives the renderer process and jUPnP threads time
            // to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
