/*
 * Stand-in for Google Play services' SessionManager (com.google.android.gms.cast.framework). It
 * watches the MediaRouter for the routes of its session providers' categories: selecting such a
 * route starts a session made by the matching provider (handing it the route's extras),
 * unselecting it ends the session; the listeners registered for the session's class hear each step,
 * and the CastStateListeners hear the CastState as routes come and go and sessions change.
 */
package com.google.android.gms.cast.framework;

import android.os.Bundle;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Unlike the real SessionManager, this stub has no endCurrentSession, so a session ends only when
 * its route is unselected in the MediaRouter.
 */
public class SessionManager {

    private static final String TAG = "SessionManager";

    private interface ListenerCall {
        void call(SessionManagerListener listener);
    }

    private final MediaRouter mMediaRouter;
    private final List<SessionProvider> mSessionProviders;
    private final MediaRouteSelector mSelector;
    private final List<SessionManagerListener> mListeners = new ArrayList<>();
    private final List<Class> mListenerClasses = new ArrayList<>();
    private final List<CastStateListener> mCastStateListeners = new ArrayList<>();

    private Session mCurrentSession;
    private String mCurrentRouteId;
    private boolean mConnected;
    private int mCastState = CastState.NO_DEVICES_AVAILABLE;

    SessionManager(MediaRouter mediaRouter, List<SessionProvider> sessionProviders) {
        mMediaRouter = mediaRouter;
        mSessionProviders = sessionProviders;
        final MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        for (SessionProvider provider : sessionProviders) {
            builder.addControlCategory(provider.getCategory());
        }
        mSelector = builder.build();
        mMediaRouter.addCallback(mSelector, new RouterCallback(),
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        updateCastState();
    }

    public Session getCurrentSession() {
        return mCurrentSession;
    }

    public CastSession getCurrentCastSession() {
        return mCurrentSession instanceof CastSession ? (CastSession) mCurrentSession : null;
    }

    /**
     * There is no main-thread or null check, unlike the real SessionManager, which throws in those
     * cases. Adding the same listener twice makes it hear each event twice.
     */
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener,
                                                              Class<T> sessionClass) {
        mListeners.add(listener);
        mListenerClasses.add(sessionClass);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener,
                                                                 Class<T> sessionClass) {
        for (int i = 0; i < mListeners.size(); i++) {
            if (mListeners.get(i) == listener && mListenerClasses.get(i) == sessionClass) {
                mListeners.remove(i);
                mListenerClasses.remove(i);
                return;
            }
        }
    }

    void addCastStateListener(CastStateListener listener) {
        mCastStateListeners.add(listener);
    }

    void removeCastStateListener(CastStateListener listener) {
        mCastStateListeners.remove(listener);
    }

    void onSessionStarted(Session session, String sessionId) {
        if (session == mCurrentSession) {
            mConnected = true;
        }
        dispatch(session, listener -> listener.onSessionStarted(session, sessionId));
        updateCastState();
    }

    void onSessionStartFailed(Session session, int error) {
        clearIfCurrent(session);
        dispatch(session, listener -> listener.onSessionStartFailed(session, error));
        updateCastState();
    }

    /**
     * This manager never resumes a session, only starts one, so these callbacks come only if a
     * session reports them unprompted. The real SessionManager resumes a session it can recover.
     */
    void onSessionResumed(Session session, boolean wasSuspended) {
        dispatch(session, listener -> listener.onSessionResumed(session, wasSuspended));
    }

    void onSessionResumeFailed(Session session, int error) {
        dispatch(session, listener -> listener.onSessionResumeFailed(session, error));
    }

    void onSessionEnded(Session session, int error) {
        clearIfCurrent(session);
        dispatch(session, listener -> listener.onSessionEnded(session, error));
        updateCastState();
    }

    private void startSession(MediaRouter.RouteInfo route) {
        for (SessionProvider provider : mSessionProviders) {
            if (route.supportsControlCategory(provider.getCategory())) {
                final Session session = provider.createSession(UUID.randomUUID().toString());
                session.mSessionManager = this;
                mCurrentSession = session;
                mCurrentRouteId = route.getId();
                mConnected = false;
                Log.i(TAG, "Starting " + session.getClass().getSimpleName() + " on " + route.getName());
                dispatch(session, listener -> listener.onSessionStarting(session));
                updateCastState();
                final Bundle extras = route.getExtras();
                session.onStarting(extras);
                session.start(extras);
                return;
            }
        }
    }

    private void endSession(MediaRouter.RouteInfo route, int reason) {
        final Session session = mCurrentSession;
        if (session == null || !route.getId().equals(mCurrentRouteId)) {
            return;
        }
        Log.i(TAG, "Ending " + session.getClass().getSimpleName() + " on " + route.getName());
        dispatch(session, listener -> listener.onSessionEnding(session));
        session.end(reason == MediaRouter.UNSELECT_REASON_STOPPED);
    }

    private void clearIfCurrent(Session session) {
        if (session == mCurrentSession) {
            mCurrentSession = null;
            mCurrentRouteId = null;
            mConnected = false;
        }
    }

    private void dispatch(Session session, ListenerCall call) {
        final List<SessionManagerListener> listeners = new ArrayList<>();
        for (int i = 0; i < mListeners.size(); i++) {
            if (mListenerClasses.get(i).isInstance(session)) {
                listeners.add(mListeners.get(i));
            }
        }
        for (SessionManagerListener listener : listeners) {
            call.call(listener);
        }
    }

    private void updateCastState() {
        int state = CastState.NO_DEVICES_AVAILABLE;
        if (mCurrentSession != null) {
            state = mConnected ? CastState.CONNECTED : CastState.CONNECTING;
        } else {
            for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes()) {
                if (!route.isDefault() && route.isEnabled() && route.matchesSelector(mSelector)) {
                    state = CastState.NOT_CONNECTED;
                    break;
                }
            }
        }
        if (state != mCastState) {
            mCastState = state;
            for (CastStateListener listener : new ArrayList<>(mCastStateListeners)) {
                listener.onCastStateChanged(state);
            }
        }
    }

    private class RouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            startSession(route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            endSession(route, reason);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            updateCastState();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            updateCastState();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            updateCastState();
        }
    }
}
