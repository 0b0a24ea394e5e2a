/*
 * Drives a Google Cast receiver through the RemoteMediaClient of the current CastSession.
 * getInstance creates one application-wide instance, and every result path calls mCallback without
 * a null check, so setCallback must run before results arrive. Each command looks up the session
 * and client again and returns silently if either is missing, in which case no callback fires.
 * Results arrive asynchronously: setup reports ACTION_SETUP success or failure, while play, pause,
 * stop, seek and mute report a state change only on success. The query methods read the current
 * state through CastMediaUtils and pass it to the callback.
 */
package com.nordeto.simplecast.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Status;
import com.nordeto.simplecast.model.ActionInvocationResult;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.utils.CastMediaUtils;
import com.nordeto.simplecast.utils.LogHelper;

/**
 * Implementation of the Cast playback model
 */
public class CastPlayback implements Playback {

    private static final String TAG = LogHelper.makeLogTag(CastPlayback.class);
    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static CastPlayback INSTANCE;
    final private Context mAppContext;
    /**
     * Receives all results; if a result is delivered while this is still null, a
     * NullPointerException is thrown.
     */
    private Callback mCallback;

    private CastPlayback(Context context) {
        mAppContext = context;
    }

    /**
     * Get a new or return the existing instance of the CastPlayback
     */
    public static synchronized CastPlayback getInstance(Context context) {
        if (INSTANCE == null) {
            // Keeping the application context rather than the caller's context stops this
            // long-lived singleton from holding on to an activity.
            INSTANCE = new CastPlayback(context.getApplicationContext());
        }

        return INSTANCE;
    }

    @Override
    public void setup(MediaItem mediaItem) {
        CastSession castSession = CastMediaUtils.getCurrentCastSession(mAppContext);

        if (castSession == null) {
            return;
        }

        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

        if (remoteMediaClient == null) {
            return;
        }

        // Loading uses default MediaLoadOptions, and the outcome arrives later in the result
        // callback as ACTION_SETUP with null metadata.
        remoteMediaClient.load(CastMediaUtils.getMediaInfo(mAppContext, mediaItem),
                new MediaLoadOptions.Builder().build()).setResultCallback(result -> {
            Status status = result.getStatus();

            LogHelper.d(TAG, "Success of load media command: " + status.isSuccess());

            if (status.isSuccess()) {
                mCallback.onActionInvoked(ACTION_SETUP, ActionInvocationResult.SUCCESS, null);
            } else {
                mCallback.onActionInvoked(ACTION_SETUP, ActionInvocationResult.FAILURE, null);
            }
        });
    }

    @Override
    public void play() {
        CastSession castSession = CastMediaUtils.getCurrentCastSession(mAppContext);

        if (castSession == null) {
            return;
        }

        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

        if (remoteMediaClient == null) {
            return;
        }

        // A failed play command is only logged, and the callback hears nothing about it; pause,
        // stop, seek and mute behave the same way.
        remoteMediaClient.play().setResultCallback(result -> {
            Status status = result.getStatus();

            LogHelper.d(TAG, "Play command result is success: " + status.isSuccess());

            if (status.isSuccess()) {
                mCallback.onMediaPlayerStateChanged(MediaPlayerState.PLAYING);
            }
        });
    }

    @Override
    public void pause() {
        CastSession castSession = CastMediaUtils.getCurrentCastSession(mAppContext);

        if (castSession == null) {
            return;
        }

        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

        if (remoteMediaClient == null) {
            return;
        }

        remoteMediaClient.pause().setResultCallback(result -> {
            Status status = result.getStatus();

            LogHelper.d(TAG, "Pause command result is success: " + status.isSuccess());

            if (status.isSuccess()) {
                mCallback.onMediaPlayerStateChanged(MediaPlayerState.PAUSED);
            }
        });
    }

    @Override
    public void stop() {
        CastSession castSession = CastMediaUtils.getCurrentCastSession(mAppContext);

        if (castSession == null) {
            return;
        }

        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

        if (remoteMediaClient == null) {
            return;
        }

        remoteMediaClient.stop().setResultCallback(result -> {
            Status status = result.getStatus();

            LogHelper.d(TAG, "Stop command result is success: " + status.isSuccess());

            if (status.isSuccess()) {
                mCallback.onMediaPlayerStateChanged(MediaPlayerState.STOPPED);
            }
        });
    }

    @Override
    public void seekTo(long progress) {
        CastSession castSession = CastMediaUtils.getCurrentCastSession(mAppContext);

        if (castSession == null) {
            return;
        }

        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

        if (remoteMediaClient == null) {
            return;
        }

        MediaSeekOptions.Builder builder = new MediaSeekOptions.Builder();
        // MediaSeekOptions takes milliseconds, so progress is treated as seconds: for example, 90
        // becomes 90000.
        builder.setPosition(progress * 1000);

        remoteMediaClient.seek(builder.build()).setResultCallback(result -> {
            Status status = result.getStatus();

            LogHelper.d(TAG, "Seek command result is success: " + status.isSuccess());

            if (status.isSuccess()) {
                mCallback.onMediaPlayerStateChanged(MediaPlayerState.SEEKED);
            }
        });
    }

    @Override
    public void requestPlaybackTime() {
        // Posting to the main looper makes the time read and the callback run on the main thread,
        // whichever thread called this method.
        new Handler(Looper.getMainLooper()).post(() -> {
            long time = CastMediaUtils.getPlaybackTime(mAppContext);
            mCallback.onPlaybackTimeObtained(time);
        });
    }

    @Override
    public void init(Device device) {
        // init does no work with the device and reports ACTION_INIT success synchronously.
        mCallback.onActionInvoked(ACTION_INIT, ActionInvocationResult.SUCCESS, null);
    }

    @Override
    public void setMute(boolean muted) {
        CastSession castSession = CastMediaUtils.getCurrentCastSession(mAppContext);

        if (castSession == null) {
            return;
        }

        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

        if (remoteMediaClient == null) {
            return;
        }

        remoteMediaClient.setStreamMute(muted).setResultCallback(result -> {
            Status status = result.getStatus();

            LogHelper.d(TAG, "Mute command result is success: " + status.isSuccess());

            if (status.isSuccess()) {
                // Reports the requested value rather than a value read back from the receiver.
                mCallback.onMuteStateChanged(muted);
            }
        });
    }

    @Override
    public void requestMuteState() {
        // Unlike the commands, the two query methods answer synchronously on the calling thread.
        boolean muted = CastMediaUtils.getMuteState(mAppContext);

        LogHelper.d(TAG, "requestMuteState - muted: " + muted);

        mCallback.onMuteStateObtained(muted);
    }

    @Override
    public void requestMediaPlayerState() {
        int playerState = CastMediaUtils.getMediaPlayerState(mAppContext);

        LogHelper.d(TAG, "requestMediaPlayerState - playerState: " + playerState);

        // CastMediaUtils maps the raw Cast player state code to a MediaPlayerState.
        MediaPlayerState state = CastMediaUtils.toMediaPlayerState(mAppContext, playerState);

        LogHelper.d(TAG, "Current media player state: " + state);

        mCallback.onMediaPlayerStateObtained(state);
    }

    @Override
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public boolean hasDeviceSeekCapability() {
        // Always reports seeking as supported for Cast devices.
        return true;
    }
}
