/*
 * Sends playback commands to MediaPlaybackService as intents and announces playback results to
 * in-app receivers through LocalBroadcastManager. setupPlayback starts the service in the
 * foreground with the target device and media item. Every other command first checks that the
 * service is already running in the foreground and silently drops the request otherwise, so
 * setupPlayback must come first. The broadcast methods publish state under the public ACTION_
 * constants, which receivers must register for. Each method that takes a context returns at once
 * when it is null.
 */
package com.nordeto.simplecast.utils;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.DeviceType;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.service.MediaPlaybackService;

public class MediaPlaybackUtils {

    /**
     * Actions used by the broadcast methods below; receivers filter on these values.
     */
    public static final String ACTION_MEDIA_PLAYER_STATE_OBTAINED = "com.nordeto.simplecast.ACTION_MEDIA_PLAYER_STATE_OBTAINED";
    public static final String ACTION_MEDIA_PLAYER_STATE_CHANGED = "com.nordeto.simplecast.ACTION_MEDIA_PLAYER_STATE_CHANGED";
    public static final String ACTION_PLAYBACK_TIME_OBTAINED = "com.nordeto.simplecast.ACTION_PLAYBACK_TIME_OBTAINED";
    public static final String ACTION_MUTE_STATE_OBTAINED = "com.nordeto.simplecast.ACTION_MUTE_STATE_OBTAINED";
    public static final String ACTION_MUTE_STATE_CHANGED = "com.nordeto.simplecast.ACTION_MUTE_STATE_CHANGED";

	/**
	 * Setup media playback.
     *
	 * @param context A Context.
	 * @param targetDevice Target device to setup playback.
     * @param mediaItem A MediaItem to initialize playback.
     */
	public static void setupPlayback(@Nullable final Context context,
                                     @NonNull final Device targetDevice, @NonNull final MediaItem mediaItem) {
        // Like the other methods here that take a context, a null context makes this a no-op
        // rather than an error.
        if (context == null) return;

        final Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.setAction("com.nordeto.simplecast.ACTION_SETUP_PLAYBACK");
        // Device and MediaItem travel as intent extras, so both must be Parcelable or Serializable
        // to be put in the intent.
        intent.putExtra("com.nordeto.simplecast.EXTRA_DEVICE", targetDevice);
		intent.putExtra("com.nordeto.simplecast.EXTRA_MEDIA_ITEM", mediaItem);
        // startForegroundService is used because the service may not be running yet; the platform
        // then requires the started service to call startForeground shortly afterwards.
        ContextCompat.startForegroundService(context, intent);
    }

	/**
	 * Start media playback.
     *
	 * @param context A Context.
     */
	public static void startPlayback(@Nullable final Context context) {
        if (context == null) return;

        // Plain startService below relies on the service already being up; when it is not in the
        // foreground, the command is dropped without telling the caller.
        if (!ServiceUtils.isRunningInForeground(context, MediaPlaybackService.class.getName())) {
            return;
        }

        final Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.setAction("com.nordeto.simplecast.ACTION_START_PLAYBACK");

        context.startService(intent);
    }

	/**
	 * Pause media playback.
     *
	 * @param context A Context.
     */
	public static void pausePlayback(@Nullable final Context context) {
        if (context == null) return;

        if (!ServiceUtils.isRunningInForeground(context, MediaPlaybackService.class.getName())) {
            return;
        }
        final Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.setAction("com.nordeto.simplecast.ACTION_PAUSE_PLAYBACK");

        context.startService(intent);
    }

	/**
	 * Stop media playback.
     *
	 * @param context A Context.
     */
	public static void stopPlayback(@Nullable final Context context) {
        if (context == null) return;

        if (!ServiceUtils.isRunningInForeground(context, MediaPlaybackService.class.getName())) {
            return;
        }
        final Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.setAction("com.nordeto.simplecast.ACTION_STOP_PLAYBACK");

        context.startService(intent);
    }

    public static void seekToPlaybackPosition(@Nullable final Context context, final long timeSeconds) {
        if (context == null) return;

        if (!ServiceUtils.isRunningInForeground(context, MediaPlaybackService.class.getName())) {
            return;
        }

        final Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.setAction("com.nordeto.simplecast.ACTION_SEEK_TO_PLAYBACK_POSITION_TIME_SECONDS");
        // The position is sent as a long number of whole seconds, the same unit
        // CastMediaUtils.getPlaybackTime returns.
        intent.putExtra("com.nordeto.simplecast.EXTRA_TIME_SECONDS", timeSeconds);

        context.startService(intent);
    }

    public static void requestMediaPlayerState(@Nullable final Context context) {
        if (context == null) return;

        if (!ServiceUtils.isRunningInForeground(context, MediaPlaybackService.class.getName())) {
            return;
        }

        final Intent intent = new Intent(context, MediaPlaybackService.class);
        // Carries no extras; the action alone asks the service for its current player state.
        intent.setAction("com.nordeto.simplecast.ACTION_REQUEST_MEDIA_PLAYER_STATE");

        context.startService(intent);
    }

    public static void requestMuteState(@Nullable final Context context) {
        if (context == null) return;

        if (!ServiceUtils.isRunningInForeground(context, MediaPlaybackService.class.getName())) {
            return;
        }

        final Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.setAction("com.nordeto.simplecast.ACTION_REQUEST_MUTE_STATE");

        context.startService(intent);
    }

    public static boolean isMediaPlaying(@NonNull final MediaPlayerState mediaPlayerState) {
        // SEEKED counts as playing, so a player that has just seeked is treated like PLAYING;
        // PAUSED and TRANSITIONING do not count.
        return MediaPlayerState.PLAYING.equals(mediaPlayerState) ||
                MediaPlayerState.SEEKED.equals(mediaPlayerState);
    }

    public static boolean isPlaybackStarted(@NonNull final MediaPlayerState mediaPlayerState) {
        // Started means any state other than NONE, STOPPED, ERROR and UNKNOWN, so PAUSED and
        // TRANSITIONING both count as started even though isMediaPlaying is false for them.
        return !MediaPlayerState.NONE.equals(mediaPlayerState) &&
                !MediaPlayerState.STOPPED.equals(mediaPlayerState) &&
                !MediaPlayerState.ERROR.equals(mediaPlayerState) &&
                !MediaPlayerState.UNKNOWN.equals(mediaPlayerState);
    }

    /**
     * Sends the enum value itself under EXTRA_PLAYER_STATE, together with EXTRA_DEVICE_TYPE so
     * receivers know which kind of device produced the state.
     */
    public static void broadcastMediaPlayerStateChangedIntent(@Nullable final Context context,
                                                              @NonNull final MediaPlayerState state,
                                                              @NonNull final DeviceType mediaDeviceType) {
        if (context == null) return;

        final Intent intent = new Intent();
        intent.setAction(ACTION_MEDIA_PLAYER_STATE_CHANGED);
        intent.putExtra("com.nordeto.simplecast.EXTRA_PLAYER_STATE", state);
        intent.putExtra("com.nordeto.simplecast.EXTRA_DEVICE_TYPE", mediaDeviceType);

        // Local broadcasts are delivered only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Uses the same extras and keys as the changed broadcast and differs only in action, so one
     * receiver can parse both.
     */
    public static void broadcastMediaPlayerStateObtainedIntent(@Nullable final Context context,
                                                               @NonNull final MediaPlayerState mediaPlayerState,
                                                               @NonNull final DeviceType mediaDeviceType) {
        if (context == null) return;

        final Intent intent = new Intent();
        intent.setAction(ACTION_MEDIA_PLAYER_STATE_OBTAINED);
        intent.putExtra("com.nordeto.simplecast.EXTRA_PLAYER_STATE", mediaPlayerState);
        intent.putExtra("com.nordeto.simplecast.EXTRA_DEVICE_TYPE", mediaDeviceType);

        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static void broadcastPlaybackTimeObtainedIntent(@Nullable final Context context,
                                                           final long seconds,
                                                           @NonNull final DeviceType mediaDeviceType) {
        if (context == null) return;

        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYBACK_TIME_OBTAINED);
        // The time is stored as a long, so receivers must read it with getLongExtra; reading it as
        // an int finds no value and yields the default.
        intent.putExtra("com.nordeto.simplecast.EXTRA_PLAYBACK_TIME", seconds);
        intent.putExtra("com.nordeto.simplecast.EXTRA_DEVICE_TYPE", mediaDeviceType);

        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

	/**
	 * Set media playback muted state.
     *
	 * @param context A Context.
     * @param muted TRUE is mute.
     */
    public static void setMute(@Nullable final Context context, final boolean muted) {
        if (context == null) return;

        if (!ServiceUtils.isRunningInForeground(context, MediaPlaybackService.class.getName())) {
            return;
        }

        final Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.setAction("com.nordeto.simplecast.ACTION_SET_MUTE");
        // EXTRA_MUTED is the same key the mute broadcasts use, with true meaning muted.
        intent.putExtra("com.nordeto.simplecast.EXTRA_MUTED", muted);

        context.startService(intent);
    }

    public static void broadcastMuteStateChangedIntent(@Nullable final Context context, final boolean muted) {
        if (context == null) return;

        final Intent intent = new Intent();
        intent.setAction(ACTION_MUTE_STATE_CHANGED);
        // The changed and obtained mute broadcasts share the EXTRA_MUTED boolean and differ only
        // in action.
        intent.putExtra("com.nordeto.simplecast.EXTRA_MUTED", muted);

        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static void broadcastMuteStateObtainedIntent(@Nullable final Context context, final boolean muted) {
        if (context == null) return;

        final Intent intent = new Intent();
        intent.setAction(ACTION_MUTE_STATE_OBTAINED);
        intent.putExtra("com.nordeto.simplecast.EXTRA_MUTED", muted);

        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Tells the service that a controller screen has paused; the intent is sent only while the
     * service runs in the foreground, and otherwise nothing is sent.
     */
    public static void onMediaControllerComponentPaused(@Nullable final Context context) {
        if (context == null) return;

        final Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.setAction("com.nordeto.simplecast.ACTION_CONTROLLER_COMPONENT_PAUSED");
        if (ServiceUtils.isRunningInForeground(context, MediaPlaybackService.class.getName())) {
            context.startService(intent);
        }
    }
}
