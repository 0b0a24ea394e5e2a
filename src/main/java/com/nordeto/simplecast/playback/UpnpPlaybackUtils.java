/*
 * Wraps each playback command as an Intent addressed to UpnpMediaPlaybackService, with an action
 * constant and, for some commands, a string-keyed extra, and sends it to that service, whose
 * onStartCommand reads the action and the same extra keys back. The reverse direction runs through
 * the two broadcast helpers, which send state and elapsed-time updates as in-process local
 * broadcasts. The two state predicates classify a PlaybackState so that callers and the service
 * agree on when playback counts as playing or started. A static flag is also kept here for callers
 * to set and read.
 */
package com.nordeto.simplecast.playback;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordeto.simplecast.model.VideoItem;
import com.nordeto.simplecast.service.UpnpMediaPlaybackService;

public class UpnpPlaybackUtils {

    /**
     * Signed offsets in seconds: the replay value is negative and the forward one is positive.
     */
    public static final int DEFAULT_REPLAY_TIME_IN_SECONDS = -30;
    public static final int DEFAULT_FORWARD_TIME_IN_SECONDS = 30;

    /**
     * Held in a static field, so the value is shared across the whole process and lasts until the
     * process ends; nothing here resets it.
     */
    private static boolean mBackFromControllerActivity = false;

    public static boolean isBackFromControllerActivity() {
        return mBackFromControllerActivity;
    }

    public static void setBackFromControllerActivity(boolean backFromControllerActivity) {
        UpnpPlaybackUtils.mBackFromControllerActivity = backFromControllerActivity;
    }

    /**
     * Only this command goes through startForegroundService. The item travels as a parcelable
     * extra under a key that the service reads with getParcelableExtra, so both literals must stay
     * identical.
     */
    public static void setupPlayback(@NonNull Context context, VideoItem videoItem) {
        Intent intent = new Intent(context, UpnpMediaPlaybackService.class);
        intent.setAction(UpnpMediaPlaybackService.ACTION_SETUP_PLAYBACK);
        intent.putExtra("com.nordeto.simplecast.EXTRA_MEDIA_ITEM", videoItem);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void startPlayback(@NonNull Context context) {
        Intent intent = new Intent(context, UpnpMediaPlaybackService.class);
        intent.setAction(UpnpMediaPlaybackService.ACTION_START_PLAYBACK);
        context.startService(intent);
    }

    public static void pausePlayback(@NonNull Context context) {
        Intent intent = new Intent(context, UpnpMediaPlaybackService.class);
        intent.setAction(UpnpMediaPlaybackService.ACTION_PAUSE_PLAYBACK);
        context.startService(intent);
    }

    public static void stopPlayback(@NonNull Context context) {
        Intent intent = new Intent(context, UpnpMediaPlaybackService.class);
        intent.setAction(UpnpMediaPlaybackService.ACTION_STOP_PLAYBACK);
        context.startService(intent);
    }

    /**
     * The seconds are passed unchanged, negative values included. The service reads them with a
     * default of 0 if the extra is missing and logs the command as a relative-time seek.
     */
    public static void seekToNewPlaybackPosition(@NonNull Context context, int timeInSeconds) {
        Intent intent = new Intent(context, UpnpMediaPlaybackService.class);
        intent.setAction(UpnpMediaPlaybackService.ACTION_SEEK_TO_PLAYBACK_POSITION_TIME_SECONDS);
        intent.putExtra("com.nordeto.simplecast.EXTRA_TIME_SECONDS", timeInSeconds);
        context.startService(intent);
    }

    public static void startTimer(@NonNull Context context) {
        Intent intent = new Intent(context, UpnpMediaPlaybackService.class);
        intent.setAction(UpnpMediaPlaybackService.ACTION_START_TIMER);
        context.startService(intent);
    }

    public static void stopTimer(@NonNull Context context) {
        Intent intent = new Intent(context, UpnpMediaPlaybackService.class);
        intent.setAction(UpnpMediaPlaybackService.ACTION_STOP_TIMER);
        context.startService(intent);
    }

    public static void stopNotification(@NonNull Context context) {
        Intent intent = new Intent(context, UpnpMediaPlaybackService.class);
        intent.setAction(UpnpMediaPlaybackService.ACTION_STOP_NOTIFICATION);
        context.startService(intent);
    }

    /**
     * Hands the raw LastChange text to the service, which parses it there; a null string is
     * accepted here and dropped by the service.
     */
    public static void handleLastChangeEvent(@NonNull Context context, String lastChangeString) {
        Intent intent = new Intent(context, UpnpMediaPlaybackService.class);
        intent.setAction(UpnpMediaPlaybackService.ACTION_HANDLE_SERVICE_EVENT);
        intent.putExtra("com.nordeto.simplecast.EXTRA_LASTCHANGE_STRING", lastChangeString);
        context.startService(intent);
    }

    public static boolean isMediaPlaying(@NonNull PlaybackState state) {
        return PlaybackState.PLAYING == state;
    }

    /**
     * True for PAUSED, PLAYING, SEEKED and TRANSITIONING and false for NONE, STOPPED and ERROR, so
     * any state added to the enum counts as started unless it is listed here.
     */
    public static boolean isPlaybackStarted(@NonNull PlaybackState state) {
        return (PlaybackState.NONE != state) && (PlaybackState.STOPPED != state) && (PlaybackState.ERROR != state);
    }

    /**
     * The enum goes in as a Serializable extra, and LocalBroadcastManager delivers it only to
     * receivers registered in this process.
     */
    public static void broadcastPlaybackStateChangedIntent(@NonNull Context context, @NonNull PlaybackState playbackState) {
        Intent intent = new Intent();
        intent.setAction(UpnpMediaPlaybackService.ACTION_PLAYBACK_STATE_CHANGED);
        intent.putExtra("com.nordeto.simplecast.EXTRA_PLAYBACK_STATE", playbackState);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static void broadcastTimeElapsedIntent(@NonNull Context context, long elapsedTime) {
        Intent intent = new Intent();
        intent.setAction(UpnpMediaPlaybackService.ACTION_TIME_ELAPSED);
        intent.putExtra("com.nordeto.simplecast.EXTRA_ELAPSED_TIME", elapsedTime);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
