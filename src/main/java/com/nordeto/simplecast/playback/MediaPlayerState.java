/*
 * States reported to the playback callback, such as SEEKED after a seek.
 */
package com.nordeto.simplecast.playback;

public enum MediaPlayerState {
    NONE,
    STOPPED,
    PAUSED,
    PLAYING,
    SEEKED,
    ERROR,
    TRANSITIONING,
    UNKNOWN
}
