/*
 * Stand-in for Google Play services' RemoteMediaClient (com.google.android.gms.cast.framework.media),
 * together with the player of the stand-in Cast receiver it controls. load fetches the content URL
 * over HTTP on a background thread (a URL that does not answer with 2xx fails the load) and then
 * plays from the start; play, pause, stop, seek and setStreamMute change the MediaStatus. The
 * position is worked out from the time elapsed while playing, and a main-looper Handler ends the
 * stream (IDLE, FINISHED) at its duration. Callbacks hear every change on the main thread; each
 * command answers through its PendingResult.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {

    private static final String TAG = "RemoteMediaClient";

    /** The code of a command the receiver could not carry out. */
    private static final int STATUS_FAILED = 2100;
    private static final int TIMEOUT_MILLIS = 10000;

    public interface MediaChannelResult {
        Status getStatus();
    }

    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mEndOfStream = this::onEndOfStream;
    private final List<Callback> mCallbacks = new ArrayList<>();

    private MediaInfo mMediaInfo;
    private MediaStatus mMediaStatus;
    private boolean mMute;
    /** Position in milliseconds when the status last changed, and the time of that change. */
    private long mPosition;
    private long mPositionTime;
    /** Counts loads and releases, so that a load overtaken by either is dropped. */
    private int mLoadCount;

    public void registerCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Null until the first load.
     */
    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public long getApproximateStreamPosition() {
        long position = mPosition;
        if (mMediaStatus != null && mMediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - mPositionTime;
        }
        final long duration = getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, MediaLoadOptions loadOptions) {
        final PendingResult<MediaChannelResult> pendingResult = new PendingResult<>();
        final int load = ++mLoadCount;
        mMediaInfo = null;
        setStatus(MediaStatus.PLAYER_STATE_LOADING, MediaStatus.IDLE_REASON_NONE, 0);
        new Thread(() -> {
            final boolean fetched = fetch(mediaInfo.getContentId());
            mMainHandler.post(() -> {
                if (load != mLoadCount) {
                    pendingResult.setResult(result(false));
                    return;
                }
                if (fetched) {
                    mMediaInfo = mediaInfo;
                    setStatus(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE, 0);
                } else {
                    setStatus(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR, 0);
                }
                pendingResult.setResult(result(fetched));
            });
        }, "CastReceiverLoad").start();
        return pendingResult;
    }

    public PendingResult<MediaChannelResult> play() {
        return command(isMediaActive(), MediaStatus.PLAYER_STATE_PLAYING, getApproximateStreamPosition());
    }

    public PendingResult<MediaChannelResult> pause() {
        return command(isMediaActive(), MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition());
    }

    public PendingResult<MediaChannelResult> stop() {
        if (mMediaInfo == null) {
            return answer(false);
        }
        setStatus(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, 0);
        return answer(true);
    }

    public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
        if (!isMediaActive()) {
            return answer(false);
        }
        final long duration = getStreamDuration();
        long position = Math.max(0, options.getPosition());
        if (duration > 0) {
            position = Math.min(position, duration);
        }
        return command(true, mMediaStatus.getPlayerState(), position);
    }

    public PendingResult<MediaChannelResult> setStreamMute(boolean muted) {
        if (mMediaInfo == null) {
            return answer(false);
        }
        mMute = muted;
        setStatus(mMediaStatus.getPlayerState(), mMediaStatus.getIdleReason(), getApproximateStreamPosition());
        return answer(true);
    }

    /**
     * The session ended: the stream stops ending and loads still running are dropped.
     */
    public void release() {
        mLoadCount++;
        mMainHandler.removeCallbacks(mEndOfStream);
    }

    private boolean isMediaActive() {
        return mMediaInfo != null && mMediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE;
    }

    private long getStreamDuration() {
        return mMediaInfo == null ? 0 : mMediaInfo.getStreamDuration();
    }

    private PendingResult<MediaChannelResult> command(boolean allowed, int playerState, long position) {
        if (allowed) {
            setStatus(playerState, MediaStatus.IDLE_REASON_NONE, position);
        }
        return answer(allowed);
    }

    private void onEndOfStream() {
        setStatus(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED, getStreamDuration());
    }

    private void setStatus(int playerState, int idleReason, long position) {
        mPosition = position;
        mPositionTime = SystemClock.elapsedRealtime();
        mMediaStatus = new MediaStatus(playerState, idleReason, mMute);
        Log.i(TAG, "Cast receiver: state " + playerState + ", idle reason " + idleReason
                + ", position " + position + " ms, mute " + mMute);
        mMainHandler.removeCallbacks(mEndOfStream);
        final long duration = getStreamDuration();
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING && duration > 0) {
            mMainHandler.postDelayed(mEndOfStream, duration - position);
        }
        mMainHandler.post(() -> {
            for (Callback callback : new ArrayList<>(mCallbacks)) {
                callback.onStatusUpdated();
            }
        });
    }

    private static PendingResult<MediaChannelResult> answer(boolean success) {
        final PendingResult<MediaChannelResult> pendingResult = new PendingResult<>();
        pendingResult.setResult(result(success));
        return pendingResult;
    }

    private static MediaChannelResult result(boolean success) {
        final Status status = new Status(success ? 0 : STATUS_FAILED);
        return () -> status;
    }

    /**
     * GETs the URL and reads the start of its content, as a receiver starting to play does.
     */
    private static boolean fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            final int code = connection.getResponseCode();
            Log.i(TAG, "Cast receiver fetched " + url + ": HTTP " + code);
            if (code / 100 != 2) {
                return false;
            }
            try (InputStream in = connection.getInputStream()) {
                in.read(new byte[8192]);
            }
            return true;
        } catch (IOException | ClassCastException e) {
            Log.w(TAG, "Cast receiver cannot fetch " + url + ": " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
