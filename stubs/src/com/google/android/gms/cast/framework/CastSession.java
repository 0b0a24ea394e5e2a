/*
 * Stand-in for Google Play services' CastSession (com.google.android.gms.cast.framework): a session
 * with the Cast receiver of the selected route; its RemoteMediaClient is the receiver's player.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {

    /** The route's extras name no Cast receiver. */
    private static final int ERROR_NO_DEVICE = 2000;

    private CastDevice mCastDevice;
    private RemoteMediaClient mRemoteMediaClient;

    CastSession(Context context, String category, String sessionId) {
        super(context, category, sessionId);
    }

    public CastDevice getCastDevice() {
        return mCastDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return mRemoteMediaClient;
    }

    @Override
    protected void start(Bundle routeInfoExtra) {
        if (connect(routeInfoExtra)) {
            notifySessionStarted(mSessionId);
        } else {
            notifyFailedToStartSession(ERROR_NO_DEVICE);
        }
    }

    @Override
    protected void resume(Bundle routeInfoExtra) {
        if (connect(routeInfoExtra)) {
            notifySessionResumed(false);
        } else {
            notifyFailedToResumeSession(ERROR_NO_DEVICE);
        }
    }

    /**
     * stopCasting is ignored, while the real CastSession stops the receiver application only when
     * it is true.
     */
    @Override
    protected void end(boolean stopCasting) {
        if (mRemoteMediaClient != null) {
            mRemoteMediaClient.release();
        }
        notifySessionEnded(0);
    }

    /**
     * No receiver is contacted; a CastDevice in the extras suffices.
     */
    private boolean connect(Bundle routeInfoExtra) {
        mCastDevice = CastDevice.getFromBundle(routeInfoExtra);
        if (mCastDevice == null) {
            return false;
        }
        mRemoteMediaClient = new RemoteMediaClient();
        return true;
    }
}
