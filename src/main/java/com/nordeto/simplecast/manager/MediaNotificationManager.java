/*
 * Builds and maintains the single foreground media notification for a playback service, and turns
 * taps on its buttons into playback commands. The constructor prepares a media session and one
 * broadcast PendingIntent per button. setMediaData must supply an item before startNotification,
 * which posts a "preparing" notification, registers this object as the receiver and enters the
 * foreground. Each updateNotification rebuilds the notification with buttons that depend on the
 * state, a media style and a content intent, then posts it only once Glide delivers or fails the
 * large icon. The button-position fields written by addActions are read by
 * getActionsInCompactView, and mStarted gates updating and stopping.
 */
package com.nordeto.simplecast.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.nordeto.simplecast.R;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.DeviceType;
import com.nordeto.simplecast.model.ImageItem;
import com.nordeto.simplecast.model.Kind;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.model.VideoItem;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.service.MediaPlaybackService;
import com.nordeto.simplecast.ui.CastControllerActivity;
import com.nordeto.simplecast.ui.UpnpControllerActivity;
import com.nordeto.simplecast.utils.ArrayUtils;
import com.nordeto.simplecast.utils.LogHelper;
import com.nordeto.simplecast.utils.MediaPlaybackUtils;
import com.nordeto.simplecast.utils.PlatformUtils;
import com.nordeto.simplecast.utils.PreferencesHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the media playback notification and updates it.
 */
public class MediaNotificationManager extends BroadcastReceiver {

    private static final String TAG = LogHelper.makeLogTag(MediaNotificationManager.class);
    /**
     * These action strings serve both as the PendingIntent actions and as the receiver's filter
     * entries in startNotification, so any change must keep the two in step.
     */
    private static final String ACTION_PAUSE =
            "com.nordeto.simplecast.ACTION_PAUSE";
    private static final String ACTION_PLAY =
            "com.nordeto.simplecast.ACTION_PLAY";
    private static final String ACTION_REPLAY =
            "com.nordeto.simplecast.ACTION_REPLAY";
    private static final String ACTION_FORWARD =
            "com.nordeto.simplecast.ACTION_FORWARD";
    private static final String ACTION_STOP_CASTING =
            "com.nordeto.simplecast.ACTION_STOP_CASTING";
    /**
     * Channel ID shared by createChannel and every builder; on API 26 and later a notification
     * posted to a channel that was never created is not shown.
     */
    private static final String CHANNEL_ID = "media_playback_channel";
    /**
     * All PendingIntents here share this request code. They stay distinct because their intents
     * differ in action or target component, so FLAG_CANCEL_CURRENT on one does not cancel another.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * Fixed ID used by startForeground, notify and cancel, so every post replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 112;
    private final NotificationManagerCompat mNotificationManager;
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mReplayIntent;
    private final PendingIntent mForwardIntent;
    private final PendingIntent mStopIntent;
    private final MediaPlaybackService mMediaPlaybackService;
    /**
     * Only its session token is used, attached to the MediaStyle in updateNotification; release()
     * frees it.
     */
    private MediaSessionCompat mMediaSession;
    /**
     * While null, createBaseNotificationBuilder returns null, so startNotification and
     * updateNotification do nothing.
     */
    private MediaItem mMediaItem;
    /**
     * Index of each button in the action list built by the last addActions call, or -1 when the
     * button is absent; getActionsInCompactView turns these into the compact-view indices.
     */
    private int mPlayPauseButtonPosition;
    private int mReplayButtonPosition;
    private int mForwardButtonPosition;
    private int mStopButtonPosition;
    /**
     * True between a successful startNotification and stopNotification; the Glide callbacks check
     * it so that a late load does not repost the notification after a stop.
     */
    private boolean mStarted;

    /**
     * The service field must be set before initializeMediaSession, which reads it.
     */
    public MediaNotificationManager(final MediaPlaybackService service) {
        mMediaPlaybackService = service;
        initializeMediaSession();
        mNotificationManager = NotificationManagerCompat.from(mMediaPlaybackService);

        String pkg = mMediaPlaybackService.getPackageName();
        // Each intent is limited to this app's package, so the button broadcasts are delivered
        // only to this app.
        mPauseIntent = PendingIntent.getBroadcast(mMediaPlaybackService, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMediaPlaybackService, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mReplayIntent = PendingIntent.getBroadcast(mMediaPlaybackService, REQUEST_CODE,
                new Intent(ACTION_REPLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mForwardIntent = PendingIntent.getBroadcast(mMediaPlaybackService, REQUEST_CODE,
                new Intent(ACTION_FORWARD).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMediaPlaybackService, REQUEST_CODE,
                new Intent(ACTION_STOP_CASTING).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Cancel any existing notifications
        mNotificationManager.cancelAll();
    }

    private void initializeMediaSession() {
        mMediaSession = new MediaSessionCompat(mMediaPlaybackService,
                mMediaPlaybackService.getResources().getString(R.string.app_name));
    }

    /**
     * Starts the service as a foreground service.
     * <p>A notification object is created, and receiver for notification actions is registered.</p>
     */
    public void startNotification() {
        // This is null when no media item is set; then no receiver is registered and mStarted
        // stays false, so a later stopNotification does nothing.
        Notification notification = createNotification();
        if (null != notification) {
            // The filter covers every button addActions may build: play, pause, replay and forward
            // only for video, stop always. It is registered before startForeground so the buttons
            // respond as soon as they are shown.
            final IntentFilter filter = new IntentFilter();
            if (mMediaItem instanceof VideoItem) {
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_REPLAY);
                filter.addAction(ACTION_FORWARD);
            }
            filter.addAction(ACTION_STOP_CASTING);
            mMediaPlaybackService.registerReceiver(MediaNotificationManager.this, filter);
            mMediaPlaybackService.startForeground(NOTIFICATION_ID, notification);
            mStarted = true;
        }
    }

    /**
     * Shuts the service from foreground state, and unregisters receiver for notification actions.
     */
    public void stopNotification() {
        // mStarted is cleared first so that Glide callbacks still pending stop reposting. The
        // guard also makes repeated calls harmless.
        if (mStarted) {
            mStarted = false;
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMediaPlaybackService.unregisterReceiver(MediaNotificationManager.this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
            // This runs outside the try, so the service leaves the foreground even when
            // unregistering throws. Passing true also removes the notification.
            mMediaPlaybackService.stopForeground(true);
            LogHelper.d(TAG, "Stopped Notification.");
        }
    }

    /**
     * Implementation of {@link BroadcastReceiver} to receive intents of notification actions.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Play, pause and stop go straight to MediaPlaybackUtils with the receiving context;
        // replay and forward first read the playback time from the service.
        final String action = intent.getAction();
        LogHelper.d(TAG, "Received intent with action " + action);
        if (action != null) {
            switch (action) {
                case ACTION_PAUSE:
                    MediaPlaybackUtils.pausePlayback(context);
                    break;
                case ACTION_PLAY:
                    MediaPlaybackUtils.startPlayback(context);
                    break;
                case ACTION_REPLAY:
                    // Seeks only while media is playing. Example: a playback time of 100 and a
                    // backward setting of 10 request position 90; the value is passed on without
                    // clamping.
                    if (MediaPlaybackUtils.isMediaPlaying(
                            mMediaPlaybackService.getPlaybackState())) {
                        MediaPlaybackUtils.seekToPlaybackPosition(context,
                                mMediaPlaybackService.getPlaybackTime()
                                        - PreferencesHelper.getInstance(context)
                                        .getBackwardTimeInSeconds());
                    }
                    break;
                case ACTION_FORWARD:
                    // Same as replay, but the forward setting is added: a time of 100 and a
                    // setting of 30 request 130.
                    if (MediaPlaybackUtils.isMediaPlaying(
                            mMediaPlaybackService.getPlaybackState())) {
                        MediaPlaybackUtils.seekToPlaybackPosition(context,
                                mMediaPlaybackService.getPlaybackTime()
                                        + PreferencesHelper.getInstance(context)
                                        .getForwardTimeInSeconds());
                    }
                    break;
                case ACTION_STOP_CASTING:
                    MediaPlaybackUtils.stopPlayback(context);
                    break;
                default:
                    LogHelper.w(TAG, "Unknown intent is ignored. Action=", action);
            }
        }
    }

    /**
     * Chooses the controller activity from the device type, UPNP or CAST, and adds the device and
     * the service's current media item as extras, so tapping the notification opens that
     * controller. The item comes from the service, not from mMediaItem. A device is required,
     * since getDeviceType is called on it directly.
     */
    private PendingIntent createContentIntent() {
        Device device = mMediaPlaybackService.getDevice();
        Class clazz = null;
        if (DeviceType.UPNP.equals(device.getDeviceType())) {
            clazz = UpnpControllerActivity.class;
        } else if (DeviceType.CAST.equals(device.getDeviceType())) {
            clazz = CastControllerActivity.class;
        }
        final Intent intent = new Intent(mMediaPlaybackService, clazz);
        intent.putExtra("com.nordeto.simplecast.EXTRA_DEVICE", device);
        intent.putExtra("com.nordeto.simplecast.EXTRA_MEDIA_ITEM", mMediaPlaybackService.getMediaItem());
        return PendingIntent.getActivity(mMediaPlaybackService, REQUEST_CODE, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Required for API 26 or later.
     */
    private void createChannel() {
        // IMPORTANCE_LOW posts without sound; the channel shows no badge and is public on the lock
        // screen. Creating a channel with an existing ID does not change that channel's
        // importance, so a later edit here may not affect a channel already on the device.
        NotificationManager notificationManager =
                (NotificationManager) mMediaPlaybackService.getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = mMediaPlaybackService.getString(R.string.channel_name);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name,
                importance);
        channel.setDescription(
                mMediaPlaybackService.getString(R.string.channel_description));
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Creates the initial notification object.
     */
    private Notification createNotification() {
        // The first notification carries no buttons and no media style. It only says it is
        // preparing to cast, naming the device when one is known; buttons arrive with the first
        // updateNotification.
        if (PlatformUtils.isAtLeastO()) {
            createChannel();
        }
        NotificationCompat.Builder builder = createBaseNotificationBuilder();
        if (null == builder) {
            return null;
        }
        Device device = mMediaPlaybackService.getDevice();
        if (device != null) {
            builder.setContentText(
                    String.format(
                            mMediaPlaybackService.getString(R.string.prepare_casting_to_device),
                            device.getName()));
        }
        return builder.build();
    }

    /**
     * Collects indices in the order replay, play/pause, stop. Forward is never included, and stop
     * only for an ImageItem. Traces: a video on a device that can seek gives [0, 1]; a video
     * without seek gives [0]; an ImageItem that is not a VideoItem gives [0], which is stop.
     */
    private int[] getActionsInCompactView() {
        final List<Integer> actions = new ArrayList<>();
        if (mReplayButtonPosition != -1) {
            actions.add(mReplayButtonPosition);
        }
        if (mPlayPauseButtonPosition != -1) {
            actions.add(mPlayPauseButtonPosition);
        }
        if (mStopButtonPosition != -1 && mMediaItem instanceof ImageItem) {
            actions.add(mStopButtonPosition);
        }
        return ArrayUtils.toPrimitive(actions.toArray(new Integer[0]));
    }

    /**
     * Updates the notification.
     *
     * @param state Media player state.
     */
    public void updateNotification(MediaPlayerState state) {
        LogHelper.d(TAG, "Media player state: " + state + ", Started: " + mStarted);
        // Does nothing until startNotification succeeds. addActions must run before
        // getActionsInCompactView, because the latter reads the positions just written.
        if (mStarted) {
            NotificationCompat.Builder builder = createBaseNotificationBuilder();
            if (null == builder) {
                return;
            }
            addActions(builder, state);
            final androidx.media.app.NotificationCompat.MediaStyle style =
                    new androidx.media.app.NotificationCompat.MediaStyle();
            style.setShowActionsInCompactView(getActionsInCompactView());
            style.setMediaSession(mMediaSession.getSessionToken());
            builder.setStyle(style);
            // Calls getName on the device without a null check, so a device must be set by now,
            // whereas createNotification checks for null.
            builder.setContentText(String.format(
                    mMediaPlaybackService.getString(R.string.cast_casting_to_device),
                    mMediaPlaybackService.getDevice().getName()));
            builder.setContentIntent(createContentIntent());
            // On STOPPED the service leaves the foreground but keeps the notification (false), and
            // setOngoing(false) lets the user dismiss it. Any other state keeps it ongoing. A null
            // state leaves ongoing at the builder default.
            if (state != null) {
                if (MediaPlayerState.STOPPED == state) {
                    mMediaPlaybackService.stopForeground(false);
                }
                builder.setOngoing(MediaPlayerState.STOPPED != state);
            }
            // The rebuilt notification is posted only from these callbacks, once the large icon
            // has loaded, failed or been cleared, and only while still started.
            CustomTarget<Bitmap> target = new CustomTarget<Bitmap>(
                    Kind.NOTIFICATION.getWidth(),
                    Kind.NOTIFICATION.getHeight()) {
                @Override
                public void onResourceReady(Bitmap resource,
                                            Transition<? super Bitmap> transition) {
                    LogHelper.d(TAG, "Bitmap for notification is ready.");
                    setBitmap(resource);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    setBitmap(null);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    setBitmap(null);
                }

                // Checks mStarted when the callback fires, since the load finishes only after
                // updateNotification has returned.
                private void update() {
                    if (mStarted) {
                        Notification notification = builder.build();
                        mNotificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }

                private void setBitmap(Bitmap bitmap) {
                    builder.setLargeIcon(bitmap);
                    update();
                }
            };
            // Glide's into must be called on the main thread, so the load is posted to the main
            // looper. mMediaItem is read when the posted task runs, not when updateNotification is
            // called.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                Glide.with(
                        mMediaPlaybackService.getApplicationContext())
                        .asBitmap()
                        .load(Uri.fromFile(new File(mMediaItem.getData())))
                        .centerCrop()
                        .into(target);
            });
        }
    }

    /**
     * Shared by createNotification and updateNotification; it returns null when no media item is
     * set, and both callers then stop.
     */
    private NotificationCompat.Builder createBaseNotificationBuilder() {
        if (null == mMediaItem) {
            return null;
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mMediaPlaybackService.getApplicationContext(),
                        CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_personal_video_black_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(mMediaItem.getTitle());
        return builder;
    }

    /**
     * Resets all four positions, then adds buttons in the order their indices record. Example: a
     * video on a device that can seek gives replay 0, play/pause 1, forward 2, stop 3. Without
     * seek, play/pause is 0 and stop is 1. Any item that is not a video gets only stop, at 0.
     */
    private void addActions(NotificationCompat.Builder notificationBuilder,
                            MediaPlayerState state) {
        mPlayPauseButtonPosition = -1;
        mReplayButtonPosition = -1;
        mForwardButtonPosition = -1;
        mStopButtonPosition = -1;
        if (mMediaItem instanceof VideoItem) {
            if (mMediaPlaybackService.hasDeviceSeekCapability()) {
                mReplayButtonPosition = 0;
                int drawable = R.drawable.ic_replay_30_black_24dp;
                String label = mMediaPlaybackService.getString(R.string.label_replay_30);
                // Only an exact value of 10 picks the 10-second icon and label; any other value
                // keeps the 30-second ones. The forward button below follows the same rule.
                if (PreferencesHelper.getInstance(mMediaPlaybackService)
                        .getBackwardTimeInSeconds() == 10) {
                    drawable = R.drawable.ic_replay_10_black_24dp;
                    label = mMediaPlaybackService.getString(R.string.label_replay_10);
                }
                notificationBuilder.addAction(new NotificationCompat.Action(drawable, label,
                        mReplayIntent));
            }
            if (mReplayButtonPosition == -1) {
                mPlayPauseButtonPosition = 0;
            } else if (mReplayButtonPosition == 0) {
                mPlayPauseButtonPosition = 1;
            }
            int drawable = R.drawable.ic_play_arrow_black_24dp;
            String label;
            PendingIntent intent;
            // With no state given, the button follows the service's current playback state: play
            // when not playing, pause when playing. With a state given, only PAUSED yields play;
            // every other state, STOPPED included, shows pause.
            if (null == state) {
                if (!MediaPlaybackUtils.isMediaPlaying(mMediaPlaybackService.getPlaybackState())) {
                    label = mMediaPlaybackService.getString(R.string.label_play);
                    intent = mPlayIntent;
                } else {
                    label = mMediaPlaybackService.getString(R.string.label_pause);
                    intent = mPauseIntent;
                    drawable = R.drawable.ic_pause_black_24dp;
                }
            } else {
                if (MediaPlayerState.PAUSED == state) {
                    label = mMediaPlaybackService.getString(R.string.label_play);
                    intent = mPlayIntent;
                } else {
                    label = mMediaPlaybackService.getString(R.string.label_pause);
                    intent = mPauseIntent;
                    drawable = R.drawable.ic_pause_black_24dp;
                }
            }
            notificationBuilder
                    .addAction(new NotificationCompat.Action(drawable, label, intent));
            if (mMediaPlaybackService.hasDeviceSeekCapability()) {
                mForwardButtonPosition = 2;
                drawable = R.drawable.ic_forward_30_black_24dp;
                label = mMediaPlaybackService.getString(R.string.label_forward_30);
                if (PreferencesHelper.getInstance(mMediaPlaybackService)
                        .getForwardTimeInSeconds() == 10) {
                    drawable = R.drawable.ic_forward_10_black_24dp;
                    label = mMediaPlaybackService.getString(R.string.label_forward_10);
                }
                notificationBuilder.addAction(new NotificationCompat.Action(drawable, label,
                        mForwardIntent));
            }
        }
        // Stop always goes last. Its index follows from the buttons already added: 0 with no
        // play/pause, 1 after play/pause alone, and 3 after replay, play/pause and forward.
        if (mPlayPauseButtonPosition == -1) {
            mStopButtonPosition = 0;
        } else if (mPlayPauseButtonPosition == 0) {
            mStopButtonPosition = 1;
        } else if (mReplayButtonPosition == 0 && mForwardButtonPosition == 2) {
            mStopButtonPosition = 3;
        }
        notificationBuilder.addAction(
                new NotificationCompat.Action(R.drawable.ic_close_black_24dp,
                        mMediaPlaybackService.getString(R.string.label_stop), mStopIntent));
    }

    /**
     * Releases the media session, once the service is destroyed.
     */
    public void release() {
        // Frees only the session; the notification and the receiver are left to stopNotification.
        mMediaSession.release();
    }

    /**
     * Takes effect on the next startNotification or updateNotification, and must be called before
     * startNotification for anything to be shown.
     */
    public void setMediaData(MediaItem mediaItem) {
        this.mMediaItem = mediaItem;
    }
}
