/*
 * Opens the expanded controller with an intent holding a Device and a 2000 ms VideoItem, then
 * plays the service and the user by sending playback broadcasts and touch events and reading the
 * views back. The first test uses a made-up device with no renderer behind it. The second starts a
 * real renderer process, waits until the MediaRouter lists its route and compares which controls
 * each device gets. setUp resets the singletons and installs the media folder before each test;
 * tearDown ends the renderer, releases the UPnP helper and resets the global router so nothing
 * carries into the next test.
 */
package com.nordeto.simplecast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouter;
import androidx.preference.PreferenceManager;

import com.nordeto.simplecast.R;
import com.nordeto.simplecast.Singletons;
import com.nordeto.simplecast.host.Host;
import com.nordeto.simplecast.host.UpnpRenderer;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.DeviceType;
import com.nordeto.simplecast.model.VideoItem;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.upnp.UpnpCoreHelper;
import com.nordeto.simplecast.upnp.UpnpRouteProvider;
import com.nordeto.simplecast.utils.MediaPlaybackUtils;
import com.nordeto.simplecast.utils.PreferencesHelper;

import java.io.File;
import java.time.Duration;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The expanded controller for a UPnP receiver casting clip.mp4 (2 s), its state driven by the
 * broadcasts the playback service sends.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpControllerActivityTest {

    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * Only the mute and seek bar test starts a renderer, so this stays null in the other test and
     * tearDown checks it.
     */
    private Process mRenderer;

    @Before
    public void setUp() {
        Singletons.reset();
        Host.install(new File("src/test/resources/media").getAbsoluteFile());
    }

    @After
    public void tearDown() throws InterruptedException {
        if (mRenderer != null) {
            // waitFor after destroy makes sure the process has ended before the helper is released
            // and the next test runs.
            mRenderer.destroy();
            mRenderer.waitFor();
        }
        UpnpCoreHelper.getInstance(mApp).release();
        MediaRouter.resetGlobalRouter();
    }

    @Test
    public void showsControlsAndTimesAndSeeksOnlyWhilePlayingAndByDoubleTapWhenSet() {
        // The preference is written before the activity opens; it is switched off again later
        // while the same activity stays open.
        setDoubleTap(true);
        UpnpControllerActivity activity = open(device("uuid:receiver-1"));
        assertEquals("clip", activity.getSupportActionBar().getTitle());
        assertEquals("Casting to Living Room", text(activity, R.id.status_text));
        for (int button : new int[] {R.id.btn_replay, R.id.btn_play_pause, R.id.btn_forward, R.id.btn_stop}) {
            assertTrue(activity.findViewById(button).isShown());
        }
        DiscreteSeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The maximum is in seconds: the 2000 ms duration gives 2.
        assertEquals(2, seekBar.getMax());
        assertEquals("0:00", text(activity, R.id.elapsed_time));
        // At progress 0 the remaining time is the whole duration, 2 - 0 = 2 s.
        assertEquals("0:02", text(activity, R.id.remaining_time));

        // No PLAYING state has been broadcast yet, so a forward click only gives the "seek not
        // available" toast.
        activity.findViewById(R.id.btn_forward).performClick();
        assertEquals(activity.getString(R.string.seek_notavailable), ShadowToast.getTextOfLatestToast());

        // the backdrop's load, which hides the loading indicator when it is done, ends first
        Host.idleUntil(() -> activity.findViewById(R.id.foreground).getForeground() != null, 5000);
        MediaPlaybackUtils.broadcastMediaPlayerStateChangedIntent(mApp, MediaPlayerState.TRANSITIONING, DeviceType.UPNP);
        // Idling the main looper delivers the broadcast before the indicator is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_indicator).getVisibility());
        MediaPlaybackUtils.broadcastMediaPlayerStateChangedIntent(mApp, MediaPlayerState.PLAYING, DeviceType.UPNP);
        // PLAYING hides the indicator and turns the button into pause; a time of 1 s gives
        // progress 1, elapsed 0:01 and remaining 2 - 1 = 0:01.
        MediaPlaybackUtils.broadcastPlaybackTimeObtainedIntent(mApp, 1, DeviceType.UPNP);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_indicator).getVisibility());
        assertEquals(activity.getString(R.string.pause_playback), activity.findViewById(R.id.btn_play_pause).getContentDescription());
        assertEquals(1, seekBar.getProgress());
        assertEquals("0:01", text(activity, R.id.elapsed_time));
        assertEquals("0:01", text(activity, R.id.remaining_time));

        // Clearing the toasts lets the count below show how many seeks one gesture caused.
        ShadowToast.reset();
        doubleTap(activity.findViewById(R.id.right_side_view));
        assertEquals("Forward 30 seconds", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());  // one seek for one gesture
        doubleTap(activity.findViewById(R.id.left_side_view));
        assertEquals("Back 30 seconds", ShadowToast.getTextOfLatestToast());
        // With the preference off on the open activity, the next double tap shows no toast.
        setDoubleTap(false);
        ShadowToast.reset();
        doubleTap(activity.findViewById(R.id.right_side_view));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void muteAndSeekBarAreShownOnlyWhenTheRendererCanMuteAndSeek() throws Exception {
        // Starts a renderer process that announces itself under this name; tearDown stops it.
        mRenderer = UpnpRenderer.start("Test Renderer");
        MediaRouter router = MediaRouter.getInstance(mApp);
        router.addProvider(UpnpRouteProvider.getInstance(mApp));
        UpnpCoreHelper.getInstance(mApp);
        // Discovery can take a while, so this polls for up to 20 s until a route with the UPnP
        // control category shows up.
        assertTrue(Host.idleUntil(() -> upnpRoute(router) != null, 20000));
        // The Device is rebuilt from the route's extras bundle, so it carries what was discovered.
        Device renderer = Device.getFromBundle(upnpRoute(router).getExtras());

        // The helper is initialized with the device before the activity opens, and the controls
        // shown follow that device.
        UpnpCoreHelper.getInstance(mApp).initialize(renderer);
        UpnpControllerActivity activity = open(renderer);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_toggle_mute).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar_container).getVisibility());

        // A device with no renderer behind it: mute and seek bar are both gone.
        Device gone = device("uuid:receiver-1");
        UpnpCoreHelper.getInstance(mApp).initialize(gone);
        activity = open(gone);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_toggle_mute).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.seekbar_container).getVisibility());
    }

    private UpnpControllerActivity open(Device device) {
        VideoItem clip = new VideoItem();
        clip.setTitle("clip");
        clip.setData(new File("src/test/resources/media/clip.mp4").getAbsolutePath());
        clip.setDuration(2000);
        Intent intent = new Intent(mApp, UpnpControllerActivity.class)
                .putExtra("com.nordeto.simplecast.EXTRA_DEVICE", device)
                .putExtra("com.nordeto.simplecast.EXTRA_MEDIA_ITEM", clip);
        // setup runs the activity through create, start and resume; Host.idle then runs the work
        // that startup posted.
        UpnpControllerActivity activity = Robolectric.buildActivity(UpnpControllerActivity.class, intent).setup().get();
        Host.idle();
        return activity;
    }

    private static Device device(String identifier) {
        Device device = new Device();
        device.setIdentifier(identifier);
        device.setName("Living Room");
        device.setDeviceType(DeviceType.UPNP);
        return device;
    }

    /**
     * Returns the first route with the UPnP control category, or null while none is listed yet,
     * which is what the polling above waits on.
     */
    private static MediaRouter.RouteInfo upnpRoute(MediaRouter router) {
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.supportsControlCategory("com.nordeto.simplecast.CATEGORY_UPNP")) {
                return route;
            }
        }
        return null;
    }

    private void setDoubleTap(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(PreferencesHelper.PREF_KEY_DOUBLE_TAP_GESTURE, on).commit();
    }

    private static String text(UpnpControllerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Two taps 100 ms apart, as a finger makes them.
     */
    private static void doubleTap(View view) {
        long start = SystemClock.uptimeMillis();
        long[] times = {0, 50, 150, 200};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < times.length; i++) {
            // times[i & 2] gives each event its gesture's down time: i = 0 and 1 use times[0] = 0,
            // i = 2 and 3 use times[2] = 150, so each up belongs to its own down and the second
            // tap starts 100 ms after the first up.
            MotionEvent event = MotionEvent.obtain(start + times[i & 2], start + times[i], actions[i], 10, 10, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Running the clock on for a second lets the delayed tap handling and its toast happen
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
