/*
 * Reads playback state from the current Google Cast session and converts it for the app. Each
 * lookup goes from getCurrentCastSession to the session's RemoteMediaClient and then to its
 * MediaStatus, and returns a fixed default when any step is null. Raw Cast player states are
 * translated into the app's MediaPlayerState, and the idle case needs a second status lookup to
 * get the idle reason. getMediaInfo builds the load description for an image or video item, and
 * the register and unregister methods attach a RemoteMediaClient.Callback to whichever session is
 * current when they are called.
 */
package com.nordeto.simplecast.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.nordeto.simplecast.model.ImageItem;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.model.VideoItem;
import com.nordeto.simplecast.playback.MediaPlayerState;

public class CastMediaUtils {

    private static final String TAG = LogHelper.makeLogTag(CastMediaUtils.class);

    /**
     * Attaches the callback to the client of the session that is current right now; with no
     * session or no client it does nothing, so calling it before a session exists registers
     * nothing.
     */
    public static void registerRemoteMediaClientCallback(@NonNull final Context context, @NonNull final RemoteMediaClient.Callback remoteMediaClientCallback) {
        final CastSession castSession = getCurrentCastSession(context);
        LogHelper.d(TAG, "Registering remoteMediaClientCallback in Session: " + castSession);

        if (castSession != null) {
            final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.registerCallback(remoteMediaClientCallback);
            }
        }
    }

    /**
     * Looks the session up again, so the callback is removed only from the client of whatever
     * session is current now, not necessarily the one it was registered on.
     */
    public static void unregisterRemoteMediaClientCallback(@NonNull final Context context, @NonNull final RemoteMediaClient.Callback remoteMediaClientCallback) {
        final CastSession castSession = getCurrentCastSession(context);
        LogHelper.d(TAG, "Unregistering remoteMediaClientCallback in Session: " + castSession);

        if (castSession != null) {
            final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.unregisterCallback(remoteMediaClientCallback);
            }
        }
    }

    /**
     * @see com.google.android.gms.cast.MediaStatus
     */
    public static int getMediaPlayerState(@NonNull final Context context) {
        final CastSession castSession = getCurrentCastSession(context);
        if (castSession != null) {
            final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                final MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                if (mediaStatus != null) {
                    // Returns the raw MediaStatus player state integer; pass it to
                    // toMediaPlayerState to get the app's enum.
                    return mediaStatus.getPlayerState();
                }
            }
        }

        // Callers cannot tell "no session" apart from an unknown remote state.
        return MediaStatus.PLAYER_STATE_UNKNOWN;
    }

    /**
     * Maps a raw Cast player state to MediaPlayerState: buffering and loading become
     * TRANSITIONING, playing and paused map directly, and any value not matched stays UNKNOWN,
     * including PLAYER_STATE_UNKNOWN from getMediaPlayerState.
     */
    public static MediaPlayerState toMediaPlayerState(@NonNull final Context context, final int castMediaPlayerState) {
        MediaPlayerState mediaPlayerState = MediaPlayerState.UNKNOWN;
        if ((MediaStatus.PLAYER_STATE_BUFFERING == castMediaPlayerState) ||
                (MediaStatus.PLAYER_STATE_LOADING == castMediaPlayerState)) {
            mediaPlayerState = MediaPlayerState.TRANSITIONING;
        } else if (MediaStatus.PLAYER_STATE_PLAYING == castMediaPlayerState) {
            mediaPlayerState = MediaPlayerState.PLAYING;
        } else if (MediaStatus.PLAYER_STATE_PAUSED == castMediaPlayerState) {
            mediaPlayerState = MediaPlayerState.PAUSED;

        } else if (MediaStatus.PLAYER_STATE_IDLE == castMediaPlayerState) {
            // Idle alone is ambiguous, so the idle reason is read from the current session's
            // status. For example, PLAYER_STATE_IDLE with IDLE_REASON_FINISHED yields STOPPED,
            // while IDLE_REASON_ERROR yields ERROR. The reason is fetched separately from the
            // state passed in, so it reflects the status at this moment.
            final int idleReason = getPlayerStateIdleReason(context);
            if ((MediaStatus.IDLE_REASON_CANCELED == idleReason) ||
                    (MediaStatus.IDLE_REASON_FINISHED == idleReason) ||
                    (MediaStatus.IDLE_REASON_INTERRUPTED == idleReason)) {
                mediaPlayerState = MediaPlayerState.STOPPED;
            } else if (MediaStatus.IDLE_REASON_NONE == idleReason) {
                // Also reached when no session or status exists, because getPlayerStateIdleReason
                // then defaults to IDLE_REASON_NONE.
                mediaPlayerState = MediaPlayerState.NONE;
            } else if (MediaStatus.IDLE_REASON_ERROR == idleReason) {
                mediaPlayerState = MediaPlayerState.ERROR;
            }
        }

        return mediaPlayerState;
    }

    /**
     * @see com.google.android.gms.cast.MediaStatus
     */
    private static int getPlayerStateIdleReason(@NonNull final Context context) {
        final CastSession castSession = getCurrentCastSession(context);
        if (castSession != null) {
            final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                final MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                if (mediaStatus != null) {
                    return mediaStatus.getIdleReason();
                }
            }
        }

        return MediaStatus.IDLE_REASON_NONE;
    }

    public static CastSession getCurrentCastSession(@NonNull final Context context) {
        // Uses the shared CastContext singleton and returns null when no Cast session is
        // connected, which each caller in this class checks.
        return CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
    }

    /**
     * Describes a media item so a Cast receiver can load it. Images get photo metadata with their
     * pixel height and width. Videos get movie metadata and a stream duration. Both are addressed
     * by the URI from MediaUtils.getMediaUri, with the item's MIME type as the content type.
     */
    public static MediaInfo getMediaInfo(@NonNull final Context context, @NonNull final MediaItem mediaItem) {
        MediaMetadata mediaMetadata = null;
        if (mediaItem instanceof ImageItem) {
            mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
            mediaMetadata.putInt(MediaMetadata.KEY_HEIGHT, mediaItem.getHeight());
            mediaMetadata.putInt(MediaMetadata.KEY_WIDTH, mediaItem.getWidth());
        } else if (mediaItem instanceof VideoItem) {
            mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        }

        mediaMetadata.putString(MediaMetadata.KEY_TITLE, mediaItem.getTitle());
        final MediaInfo.Builder builder = new MediaInfo.Builder(MediaUtils.getMediaUri(context, mediaItem).toString())
                .setContentType(mediaItem.getMimeType())
                .setMetadata(mediaMetadata)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
        if (mediaItem instanceof VideoItem) {
            builder.setStreamDuration(((VideoItem) mediaItem).getDuration());
        }

        return builder.build();
    }

   public static boolean getMuteState(@NonNull final Context context) {
       final CastSession castSession = getCurrentCastSession(context);
       if (castSession != null) {
           final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
           if (remoteMediaClient != null) {
               final MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
               if (mediaStatus != null) {
                   // Reports the receiver's mute flag; false is also returned when there is no
                   // session, client or status, so an absent session reads as unmuted.
                   return mediaStatus.isMute();
               }
           }
       }

       return false;
    }

    public static long getPlaybackTime(@NonNull final Context context) {
        final CastSession castSession = getCurrentCastSession(context);
        if (castSession != null) {
            final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                // The client estimates this position in milliseconds from the last status it
                // received.
                final long timeMillis = remoteMediaClient.getApproximateStreamPosition();
                // Integer division drops the fraction: 65,432 ms becomes 65 seconds.
                return 0 != timeMillis ? timeMillis / 1000 : 0;
            }
        }

        return 0;
    }
}
