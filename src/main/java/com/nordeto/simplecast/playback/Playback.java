/*
 * Contract between the app and a playback backend. Commands such as setup, play and seekTo are
 * issued on Playback, and their outcomes come back through the Callback registered with
 * setCallback. The ACTION_ constants identify which action an onActionInvoked call reports.
 */
package com.nordeto.simplecast.playback;

import com.nordeto.simplecast.model.ActionInvocationResult;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.MediaItem;

public interface Playback {

    String ACTION_SETUP = "com.nordeto.simplecast.ACTION_SETUP";

    String ACTION_INIT = "com.nordeto.simplecast.ACTION_INIT";

    String ACTION_SUPPORT_MIMETYPE = "com.nordeto.simplecast.ACTION_SUPPORT_MIMETYPE";

    void init(Device device);

    void setup(MediaItem mediaItem);

    void play();

    void pause();

    void stop();

    /**
     * CastPlayback treats progress as seconds.
     */
    void seekTo(long progress);

    void requestPlaybackTime();

    void setMute(boolean muted);

    void requestMuteState();

    void requestMediaPlayerState();

    void setCallback(Callback callback);

    boolean hasDeviceSeekCapability();

    interface Callback {
        void onMediaPlayerStateChanged(MediaPlayerState state);

        /**
         * metadata may be null; CastPlayback always passes null.
         */
        void onActionInvoked(String action, ActionInvocationResult result, String metadata);

        void onPlaybackTimeObtained(long time);

        void onMuteStateChanged(boolean mute);

        void onMuteStateObtained(boolean mute);

        void onMediaPlayerStateObtained(MediaPlayerState state);

        void onError(String message);
    }

}
