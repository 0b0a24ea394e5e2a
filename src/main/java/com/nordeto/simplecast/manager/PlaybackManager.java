/*
 * Sits between the playback service and a Playback implementation. Request methods forward to the
 * Playback, and Playback callbacks pass unchanged to the service callback. The constructor
 * registers this object as the Playback's callback, so events flow through it from then on. Its
 * only state is the last state from onMediaPlayerStateChanged, which gates playback-time requests.
 */
package com.nordeto.simplecast.manager;

import android.app.Service;
import android.content.Context;

import com.nordeto.simplecast.model.ActionInvocationResult;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.playback.Playback;
import com.nordeto.simplecast.server.MediaServerHelper;
import com.nordeto.simplecast.utils.LogHelper;
import com.nordeto.simplecast.utils.MediaPlaybackUtils;

/**
 * Forwards playback requests to a {@link Playback} and its callbacks to the service.
 */
public class PlaybackManager implements Playback.Callback {

    private final PlaybackServiceCallback mServiceCallback;
    private final Playback mPlayback;
    /**
     * Updated only by onMediaPlayerStateChanged, not by onMediaPlayerStateObtained, and null until
     * the first change arrives.
     */
    private MediaPlayerState mMediaPlayerState;

    public PlaybackManager(Playback playback, PlaybackServiceCallback serviceCallback) {
        mPlayback = playback;
        mServiceCallback = serviceCallback;
        mPlayback.setCallback(this);
    }

    @Override
    public void onMediaPlayerStateChanged(MediaPlayerState state) {
        // Cached before it is forwarded, so a playback-time request made from the service's
        // handler already sees the new state.
        mMediaPlayerState = state;
        mServiceCallback.onMediaPlayerStateChanged(state);
    }

    @Override
    public void onMediaPlayerStateObtained(MediaPlayerState state) {
        mServiceCallback.onMediaPlayerStateObtained(state);
    }

    @Override
    public void onError(String error) {
        mServiceCallback.onError(error);
    }

    @Override
    public void onPlaybackTimeObtained(long positionTime) {
        mServiceCallback.onPlaybackTimeObtained(positionTime);
    }

    @Override
    public void onActionInvoked(String action, ActionInvocationResult result,
                                String responseData) {
        mServiceCallback.onActionInvoked(action, result, responseData);
    }

    @Override
    public void onMuteStateChanged(boolean muted) {
        mServiceCallback.onMuteStateChanged(muted);
    }

    @Override
    public void onMuteStateObtained(boolean muted) {
        mServiceCallback.onMuteStateObtained(muted);
    }

    /**
     * Requires the service callback to be a Service; any other implementation makes this cast
     * throw ClassCastException.
     */
    private Context getContext() {
        return ((Service) mServiceCallback).getApplicationContext();
    }

    /**
     * Handle a request to pause playback
     */
    public void handlePauseRequest() {
        mPlayback.pause();
    }

    /**
     * Handle a request to play
     */
    public void handlePlayRequest() {
        mPlayback.play();
    }

    /**
     * Handle a request to stop playback
     */
    public void handleStopRequest() {
        mPlayback.stop();
    }

    public void handleSeekToPlaybackPositionRequest(long time) {
        mPlayback.seekTo(time);
    }

    /**
     * The media server is set up for the item before Playback.setup is called. getContext is used
     * here, so the Service cast rule applies.
     */
    public void handleSetupRequest(MediaItem mediaItem) {
        MediaServerHelper.getInstance(getContext()).setupMediaServer(mediaItem);
        mPlayback.setup(mediaItem);
    }

    public void handleRequestPlaybackTime() {
        // Asks the Playback for the time only when isPlaybackStarted accepts the cached state;
        // otherwise the request is dropped and no time callback follows.
        if (MediaPlaybackUtils.isPlaybackStarted(mMediaPlayerState)) {
            mPlayback.requestPlaybackTime();
        }
    }

    /**
     * Handle a request to get the current media player state.
     */
    public void handleGetMediaPlayerState() {
        mPlayback.requestMediaPlayerState();
    }

    public void handleGetMuteState() {
        mPlayback.requestMuteState();
    }

    public void init(Device device) {
        mPlayback.init(device);
    }

    public boolean hasDeviceSeekCapability() {
        return mPlayback.hasDeviceSeekCapability();
    }

    public void handleSetMuteRequest(boolean desiredState) {
        LogHelper.d("PlaybackManager", "muted: " + desiredState);
        mPlayback.setMute(desiredState);
    }

    /**
     * Implemented by the service. Each method receives the matching Playback event unchanged, and
     * getContext expects the implementing object to be a Service.
     */
    public interface PlaybackServiceCallback {

        void onError(String message);

        void onActionInvoked(String actionName, ActionInvocationResult result,
                             String responseData);

        void onMediaPlayerStateChanged(MediaPlayerState state);

        void onMediaPlayerStateObtained(MediaPlayerState state);

        void onPlaybackTimeObtained(long positionTime);

        void onMuteStateChanged(boolean muted);

        void onMuteStateObtained(boolean muted);
    }
}
