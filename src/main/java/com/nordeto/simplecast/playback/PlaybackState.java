package com.nordeto.simplecast.playback;

/**
 * An enum of possible playback states.
 */
public enum PlaybackState {
    /**
     * NONE, STOPPED and ERROR are the states isPlaybackStarted treats as not started.
     */
    NONE,
    STOPPED,
    PAUSED,
    PLAYING,
    SEEKED,
    ERROR,
    TRANSITIONING
}
