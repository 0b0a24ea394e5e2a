/*
 * Stand-in for Google Play services' MediaStatus (com.google.android.gms.cast): a snapshot of a
 * Cast receiver's player (player state, why it is idle, mute).
 */
package com.google.android.gms.cast;

public class MediaStatus {

    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int PLAYER_STATE_LOADING = 5;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    /**
     * Only these three are kept; the real MediaStatus also reports stream position, volume, media
     * info and more.
     */
    private final int mPlayerState;
    private final int mIdleReason;
    private final boolean mMute;

    public MediaStatus(int playerState, int idleReason, boolean mute) {
        mPlayerState = playerState;
        mIdleReason = idleReason;
        mMute = mute;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    public boolean isMute() {
        return mMute;
    }
}
