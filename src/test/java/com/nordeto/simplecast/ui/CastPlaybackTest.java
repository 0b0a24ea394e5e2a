/*
 * Casts library items to the Cast receiver and drives its mini controller, expanded controller and
 * notification actions, plus a failed load. setUp builds a temporary library (an image, a copy of
 * the clip made two minutes long, and a truncated PNG), records every setup-result and
 * player-state broadcast in mBroadcasts, opens MediaBrowserActivity and selects the Cast route,
 * keeping that session's RemoteMediaClient. Each test clicks an item through click, which empties
 * mBroadcasts first, so awaitSetup and broadcastState read only what that click caused. Every wait
 * goes through await, which idles the host up to 15 seconds and fails with "timed out".
 */
package com.nordeto.simplecast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.material.tabs.TabLayout;
import com.nordeto.simplecast.AppKeys;
import com.nordeto.simplecast.R;
import com.nordeto.simplecast.Singletons;
import com.nordeto.simplecast.host.Host;
import com.nordeto.simplecast.model.ActionInvocationResult;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.DeviceType;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.service.MediaPlaybackService;
import com.nordeto.simplecast.utils.CastMediaUtils;
import com.nordeto.simplecast.utils.DateTimeUtils;
import com.nordeto.simplecast.utils.MediaPlaybackUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Casting to a Cast receiver, its mini and expanded controllers, the notification actions and the
 * failed load: MediaBrowserActivity with the stand-in Cast receiver's route selected, an image and
 * a two-minute video in the library.
 */
@RunWith(RobolectricTestRunner.class)
public class CastPlaybackTest {

    /**
     * The broadcast carrying the result of loading an item on the receiver, read from its
     * EXTRA_ACTION_INVOCATION_RESULT.
     */
    private static final String ACTION_SETUP = "com.nordeto.simplecast.ACTION_SETUP";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast of either recorded action, oldest first; click clears it.
     */
    private final List<Intent> mBroadcasts = new ArrayList<>();
    private ActivityController<MediaBrowserActivity> mBrowser;
    /**
     * The Cast session's media client; tests read the receiver's player state, position, mute and
     * idle reason from it.
     */
    private RemoteMediaClient mReceiver;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        File media = new File("src/test/resources/media");
        // A copy, so failedLoadReportsSetupFailure can delete it without touching the test
        // resources.
        Files.copy(new File(media, "beach.png").toPath(), new File(mFolder.getRoot(), "beach.png").toPath());
        // the clip made two minutes long: the duration in its mvhd box follows version, flags,
        // creation and modification times and the time scale
        byte[] clip = Files.readAllBytes(new File(media, "clip.mp4").toPath());
        // ISO-8859-1 maps each byte to one char, so the string index of the box type is also its
        // byte offset in the file.
        int mvhd = new String(clip, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        // In a version-0 mvhd the time scale sits 16 bytes after the type and the duration 20
        // after; writing time scale × 120 gives 120 seconds, e.g. a scale of 1000 yields 120000.
        ByteBuffer.wrap(clip).putInt(mvhd + 20, ByteBuffer.wrap(clip).getInt(mvhd + 16) * 120);
        Files.write(new File(mFolder.getRoot(), "film.mp4").toPath(), clip);
        // a picture that no decoder reads: a PNG cut off after its header
        Files.write(new File(mFolder.getRoot(), "scan.png").toPath(),
                Arrays.copyOf(Files.readAllBytes(new File(media, "beach.png").toPath()), 33));
        Host.install(mFolder.getRoot());

        IntentFilter filter = new IntentFilter(ACTION_SETUP);
        filter.addAction(MediaPlaybackUtils.ACTION_MEDIA_PLAYER_STATE_CHANGED);
        // The receiver is registered with LocalBroadcastManager, so it gets the app's in-process
        // broadcasts for both actions.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter);

        mBrowser = Robolectric.buildActivity(MediaBrowserActivity.class).setup();
        // the user picks the Cast receiver in the cast button's chooser
        String category = CastMediaControlIntent.categoryForCast(mApp.getString(R.string.cast_app_id));
        MediaRouter.RouteInfo[] route = {null};
        // The array cell lets the lambda keep the route it found; CastRoutesTest.route returns
        // null until discovery lists one.
        await(() -> (route[0] = CastRoutesTest.route(category)) != null);
        MediaRouter.getInstance(mApp).selectRoute(route[0]);
        // The screen records the device asynchronously; only then does the Cast session exist to
        // give its media client.
        await(() -> mBrowser.get().getSelectedDevice() != null);
        mReceiver = CastMediaUtils.getCurrentCastSession(mApp).getRemoteMediaClient();
    }

    @After
    public void tearDown() {
        // Idling after stopService lets the service's onDestroy run before the router is reset.
        mApp.stopService(new Intent(mApp, MediaPlaybackService.class));
        Host.idle();
        MediaRouter.resetGlobalRouter();
    }

    /** An image and a video load on the Cast receiver and play. */
    @Test
    public void castsImageAndVideo() {
        click(0, "beach");
        // Each item must report SUCCESS and leave the receiver PLAYING.
        assertEquals(ActionInvocationResult.SUCCESS, awaitSetup());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, mReceiver.getMediaStatus().getPlayerState());
        // broadcastState counts only Cast broadcasts, so this waits for the app's own view of the
        // receiver to reach PLAYING.
        await(() -> broadcastState() == MediaPlayerState.PLAYING);
        assertEquals("beach", notification().extras.getString(Notification.EXTRA_TITLE));

        // A second item on the same session replaces the first, and the notification follows it.
        click(1, "film");
        assertEquals(ActionInvocationResult.SUCCESS, awaitSetup());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, mReceiver.getMediaStatus().getPlayerState());
        await(() -> broadcastState() == MediaPlayerState.PLAYING);
        assertEquals("film", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    /** The mini controller shows after setup and opens the expanded controller. */
    @Test
    public void miniControllerAppearsAndOpensCastController() {
        View miniController = mBrowser.get().findViewById(R.id.cast_mini_controller);
        // Hidden until something has loaded on the receiver.
        assertEquals(View.GONE, miniController.getVisibility());
        click(1, "film");
        awaitSetup();
        assertEquals(View.VISIBLE, miniController.getVisibility());

        miniController.performClick();
        // The click starts CastControllerActivity with the Cast device and the playing item as
        // extras.
        Intent intent = shadowOf(mBrowser.get()).getNextStartedActivity();
        assertEquals(CastControllerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(DeviceType.CAST, ((Device) intent.getParcelableExtra(AppKeys.EXTRA_DEVICE)).getDeviceType());
        assertEquals("film", ((MediaItem) intent.getParcelableExtra(AppKeys.EXTRA_MEDIA_ITEM)).getTitle());
    }

    /** The expanded controller seeks, pauses, mutes and stops the Cast receiver. */
    @Test
    public void castControllerSeeksPausesMutesAndStops() {
        click(1, "film");
        awaitSetup();
        mBrowser.get().findViewById(R.id.cast_mini_controller).performClick();
        // The browser leaves the foreground as the controller built from its started intent takes
        // over.
        mBrowser.pause().stop();
        CastControllerActivity controller = Robolectric.buildActivity(CastControllerActivity.class,
                shadowOf(mBrowser.get()).getNextStartedActivity()).setup().get();
        Host.idle();

        SeekBar seekBar = controller.findViewById(R.id.seekbar);
        // The film lasts 120 seconds, so dragging to 60 must put the receiver at the 60-second
        // mark.
        drag(seekBar, 60);
        // Milliseconds divided by 1000 with integer division, so any position from 60000 to 60999
        // matches.
        await(() -> mReceiver.getApproximateStreamPosition() / 1000 == 60);
        TextView elapsed = controller.findViewById(R.id.elapsed_time);
        await(() -> elapsed.getText().toString().equals(DateTimeUtils.toDurationString(60000)));

        View playPause = controller.findViewById(R.id.btn_play_pause);
        playPause.performClick();
        await(() -> mReceiver.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED);
        // Once paused, the button's description switches to the start_playback string.
        await(() -> controller.getString(R.string.start_playback).contentEquals(playPause.getContentDescription()));

        View mute = controller.findViewById(R.id.btn_toggle_mute);
        mute.performClick();
        await(() -> mReceiver.getMediaStatus().isMute());
        // After muting, the button offers to turn muting off.
        assertEquals(controller.getString(R.string.muting_off), mute.getContentDescription().toString());

        controller.findViewById(R.id.btn_stop).performClick();
        // Stop leaves the receiver idle with reason CANCELED, and the controller finishes itself.
        await(() -> mReceiver.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_CANCELED);
        await(controller::isFinishing);
    }

    /** The notification's actions reach the Cast receiver. */
    @Test
    public void notificationActionsReachReceiver() throws Exception {
        click(1, "film");
        awaitSetup();
        tap(R.string.label_pause);
        await(() -> mReceiver.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED);
        tap(R.string.label_play);
        await(() -> mReceiver.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
        tap(R.string.label_forward_30);
        await(() -> mReceiver.getApproximateStreamPosition() / 1000 == 30);
        // The service's playback time, in seconds, must follow the receiver to 30 too.
        await(() -> Host.service(MediaPlaybackService.class).getPlaybackTime() == 30);
        tap(R.string.label_replay_30);
        // Replay from 30 seconds lands at 0.
        await(() -> mReceiver.getApproximateStreamPosition() / 1000 == 0);
        tap(R.string.label_stop);
        await(() -> mReceiver.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_CANCELED);
        // Stopping removes the playback notification.
        await(() -> notification() == null);
    }

    /** The notification of a picture that cannot be read still gets its actions. */
    @Test
    public void anUnreadablePictureStillGetsTheNotificationActions() throws Exception {
        // it comes after beach, below the screen's end
        await(() -> itemView("beach") != null);
        ((RecyclerView) itemView("beach").getParent()).scrollToPosition(1);
        // itemView finds only laid-out rows, hence the scroll before scan can be clicked.
        click(0, "scan");
        // The load itself succeeds even though no decoder can read the picture, and the Stop
        // action must still appear.
        assertEquals(ActionInvocationResult.SUCCESS, awaitSetup());
        tap(R.string.label_stop);
        await(() -> notification() == null);
    }

    /** The receiver cannot fetch the item: its file is gone from the library. */
    @Test
    public void failedLoadReportsSetupFailure() {
        // With its file gone, the media server cannot serve beach.
        assertTrue(new File(mFolder.getRoot(), "beach.png").delete());
        click(0, "beach");
        // The receiver ends idle with an error, the user sees the setup error toast, and no
        // notification is posted.
        assertEquals(ActionInvocationResult.FAILURE, awaitSetup());
        assertEquals(MediaStatus.IDLE_REASON_ERROR, mReceiver.getMediaStatus().getIdleReason());
        assertEquals(mApp.getString(R.string.setup_playback_error), ShadowToast.getTextOfLatestToast());
        assertNull(notification());
    }

    private void click(int tab, String title) {
        ((TabLayout) mBrowser.get().findViewById(R.id.sliding_tabs)).getTabAt(tab).select();
        View[] item = {null};
        await(() -> (item[0] = itemView(title)) != null);
        // Cleared before the click, so a broadcast left over from an earlier item cannot pass for
        // this one's.
        mBroadcasts.clear();
        item[0].performClick();
    }

    /**
     * Searches resumed fragments with a view for a laid-out row whose title equals title,
     * returning the first match or null.
     */
    private View itemView(String title) {
        for (Fragment fragment : mBrowser.get().getSupportFragmentManager().getFragments()) {
            // Fragments not resumed or without a view are skipped, as is a page without the
            // media_items list.
            RecyclerView list = fragment.isResumed() && fragment.getView() != null
                    ? fragment.getView().findViewById(R.id.media_items) : null;
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.item_title);
                if (title.contentEquals(text.getText())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    private ActionInvocationResult awaitSetup() {
        // Waits for a setup broadcast since the last click, then returns the result it carries.
        await(() -> last(ACTION_SETUP) != null);
        return (ActionInvocationResult) last(ACTION_SETUP).getSerializableExtra(AppKeys.EXTRA_ACTION_INVOCATION_RESULT);
    }

    private MediaPlayerState broadcastState() {
        Intent intent = last(MediaPlaybackUtils.ACTION_MEDIA_PLAYER_STATE_CHANGED);
        // Null when no state broadcast came or the newest one is for another device type, such as
        // UPnP.
        return intent == null || intent.getSerializableExtra(AppKeys.EXTRA_DEVICE_TYPE) != DeviceType.CAST
                ? null : (MediaPlayerState) intent.getSerializableExtra(AppKeys.EXTRA_PLAYER_STATE);
    }

    private Intent last(String action) {
        // Walks from the end, so the newest broadcast of the action is returned, or null if none.
        for (int i = mBroadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(mBroadcasts.get(i).getAction())) {
                return mBroadcasts.get(i);
            }
        }
        return null;
    }

    private Notification notification() {
        List<Notification> notifications = shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications();
        // The notification posted last, or null if none is showing.
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
    }

    /** The user taps the notification's action with this label, once it shows. */
    private void tap(int label) throws Exception {
        // The found action is kept in an array cell so the lambda can set it; the newest
        // notification is searched again on each poll.
        Notification.Action[] action = {null};
        await(() -> {
            Notification notification = notification();
            for (int i = 0; notification != null && notification.actions != null && i < notification.actions.length; i++) {
                if (mApp.getString(label).contentEquals(notification.actions[i].title)) {
                    action[0] = notification.actions[i];
                }
            }
            return action[0] != null;
        });
        action[0].actionIntent.send();
    }

    /** The user drags the seek bar's thumb to the value. */
    private static void drag(SeekBar seekBar, int value) {
        // The thumb's x within the padded track: for a width of 400, 16 px padding on each side,
        // max 120 and value 60, x = 16 + 368 × 60 / 120 = 200.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight())
                * value / (float) seekBar.getMax();
        long time = SystemClock.uptimeMillis();
        // Down, move and up share one time and one spot at half the bar's height, as a quick drag
        // would.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, seekBar.getHeight() / 2f, 0));
        }
    }

    private static void await(BooleanSupplier condition) {
        assertTrue("timed out", Host.idleUntil(condition, 15000));
    }
}
