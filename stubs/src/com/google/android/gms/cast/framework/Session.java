/*
 * Stand-in for Google Play services' Session (com.google.android.gms.cast.framework): a connection
 * to the receiver of a selected route. The SessionManager calls onStarting/start with the route's
 * extras and end when the route is unselected; the session reports back through the notify
 * methods, which the SessionManager passes on to its listeners.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Bundle;

public abstract class Session {

    final String mSessionId;
    SessionManager mSessionManager;

    protected Session(Context context, String category, String sessionId) {
        mSessionId = sessionId;
    }

    protected void onStarting(Bundle routeInfoExtra) {
    }

    protected void onResuming(Bundle routeInfoExtra) {
    }

    protected abstract void start(Bundle routeInfoExtra);

    protected abstract void resume(Bundle routeInfoExtra);

    protected abstract void end(boolean stopCasting);

    protected final void notifySessionStarted(String sessionId) {
        mSessionManager.onSessionStarted(this, sessionId);
    }

    protected final void notifyFailedToStartSession(int error) {
        mSessionManager.onSessionStartFailed(this, error);
    }

    protected final void notifySessionResumed(boolean wasSuspended) {
        mSessionManager.onSessionResumed(this, wasSuspended);
    }

    protected final void notifyFailedToResumeSession(int error) {
        mSessionManager.onSessionResumeFailed(this, error);
    }

    protected final void notifySessionEnded(int error) {
        mSessionManager.onSessionEnded(this, error);
    }
}
