package com.nordeto.simplecast.server;

import android.content.Context;

import com.nordeto.simplecast.model.MediaItem;

/**
 * Owns the process's one MediaServer: started once, given each item to serve, released with the
 * playback service.
 */
public class MediaServerHelper {

    private static MediaServerHelper mInstance;

    private final MediaServer mMediaServer;

    private boolean mStarted;

    /**
     * Keeps only the application context. Synchronized so that concurrent first calls create a
     * single instance.
     */
    public static synchronized MediaServerHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MediaServerHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    private MediaServerHelper(Context context) {
        mMediaServer = new MediaServer(context);
    }

    /**
     * Starts listening, unless the server already is.
     */
    public synchronized void startMediaServer() {
        if (!mStarted) {
            mMediaServer.start();
            mStarted = true;
        }
    }

    /**
     * Routes the item's path to its file.
     */
    public void setupMediaServer(MediaItem mediaItem) {
        mMediaServer.setMediaItem(mediaItem);
    }

    /**
     * Stops the server and forgets the instance, so the next getInstance makes a new one.
     */
    public void release() {
        mMediaServer.stop();
        synchronized (MediaServerHelper.class) {
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }
}
