/*
 * Keeps the mini controller in step with a Cast session. onCreate gets the shared CastContext and
 * registers a local receiver for the setup action; from onResume to onPause the fragment also
 * listens to Cast session changes and remote media client status. The session listener stores the
 * current CastSession, which getSession hands to the base class, and re-registers the status
 * callback when a session starts or resumes. Each status update is mapped to the app's
 * MediaPlayerState, and only a changed state is stored and broadcast for CAST. A successful setup
 * result refreshes the controller and makes it visible.
 */
package com.nordeto.simplecast.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.nordeto.simplecast.model.ActionInvocationResult;
import com.nordeto.simplecast.model.DeviceType;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.ui.CastControllerActivity;
import com.nordeto.simplecast.utils.CastMediaUtils;
import com.nordeto.simplecast.utils.LogHelper;
import com.nordeto.simplecast.utils.MediaPlaybackUtils;

public class CastMiniControllerFragment extends MiniControllerFragment {
    private static final String TAG = LogHelper.makeLogTag(CastMiniControllerFragment.class);

    /**
     * Set in onCreate; every lifecycle step after it uses this context to reach the session
     * manager.
     */
    private CastContext mCastContext;
    /**
     * Null until a session starts or resumes, and reset when that same session ends.
     */
    private CastSession mCastSession;

    private final SessionManagerListener<CastSession> mCastSessionManagerListener =
            new CastSessionManagerListenerImpl();
    /**
     * Registered from onCreate to onDestroy rather than only while resumed, so a setup result is
     * also handled while the fragment is paused.
     */
    private final BroadcastReceiver mCastEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            LogHelper.d(TAG, "Received broadcast intent: " + intent);
            if (intent != null && "com.nordeto.simplecast.ACTION_SETUP".equals(intent.getAction())) {
                // Setup broadcasts must carry this extra, because its name() is logged before any
                // check on the result.
                final ActionInvocationResult actionInvocationResult = (ActionInvocationResult)
                        intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");
                LogHelper.d(TAG, "Received Setup action invocation result: "
                        + actionInvocationResult.name());
                // Only SUCCESS configures and shows the controller; any other result leaves its
                // visibility unchanged.
                if (ActionInvocationResult.SUCCESS.equals(actionInvocationResult)) {
                    setupMiniController();
                    setControllerButtonState();
                    setMiniControllerViewVisibility(View.VISIBLE);
                    setMiniControllerButtonVisibility(View.VISIBLE);
                }
            }
        }
    };

    private final RemoteMediaClient.Callback mRemoteMediaClientCallback =
            new RemoteMediaClient.Callback() {
                @Override
                public void onStatusUpdated() {
                    // Reads the raw Cast player state first, then converts it into the app's own
                    // MediaPlayerState.
                    final int castMediaPlayerState =
                            CastMediaUtils.getMediaPlayerState(getBaseFragmentContext());
                    final MediaPlayerState mediaPlayerState =
                            CastMediaUtils.toMediaPlayerState(getBaseFragmentContext(),
                                    castMediaPlayerState);
                    // Drops updates whose mapped state matches the stored one, so identical status
                    // updates never rebroadcast.
                    if (getMediaPlayerState().equals(mediaPlayerState)) {
                        LogHelper.d(TAG, "onStatusUpdated - ignoring identical media player state: "
                                + mediaPlayerState);
                        return;
                    }
                    setMediaPlayerState(mediaPlayerState);
                    LogHelper.d(TAG, "onStatusUpdated - media player state: " + getMediaPlayerState());
                    // The new state is stored before the broadcast, so receivers that query this
                    // fragment see the value being announced.
                    MediaPlaybackUtils.broadcastMediaPlayerStateChangedIntent(
                            getBaseFragmentContext(),
                            getMediaPlayerState(),
                            DeviceType.CAST);
                }
            };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede onResume and onPause, which both dereference mCastContext.
        mCastContext = CastContext.getSharedInstance(getBaseFragmentContext());
        registerBroadcastReceivers();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, mirroring the registration in onCreate.
        unregisterBroadcastReceivers();
        super.onDestroy();
    }

    @Override
    protected Session getSession() {
        return mCastSession;
    }

    @Override
    public void onResume() {
        super.onResume();
        final SessionManager sessionManager = mCastContext.getSessionManager();
        // The session listener is attached only while resumed; onPause removes it with the same
        // class argument.
        sessionManager.addSessionManagerListener(mCastSessionManagerListener, CastSession.class);
        // Registering here as well as on session start restores status updates whenever the
        // fragment comes back to the foreground.
        registerRemoteMediaClientCallback();
    }

    @Override
    public void onPause() {
        mCastContext.getSessionManager().removeSessionManagerListener(mCastSessionManagerListener,
                CastSession.class);
        unregisterRemoteMediaClientCallback();
        super.onPause();
    }

    @Override
    protected Intent getStartActivityIntent() {
        // Explicit intent for CastControllerActivity, which the base class uses when it starts the
        // full controller.
        final Intent intent = new Intent();
        intent.setClass(getBaseFragmentContext(), CastControllerActivity.class);
        return intent;
    }

    @Override
    protected boolean hasAffinityWithDeviceType(DeviceType deviceType) {
        // Only CAST devices are claimed by this controller.
        return DeviceType.CAST.equals(deviceType);
    }

    @Override
    protected boolean hasAffinityWithSession(Session session) {
        // Only CastSession instances are claimed, so sessions of other types are left to other
        // controllers.
        return (session instanceof CastSession);
    }

    private void registerBroadcastReceivers() {
        final IntentFilter localEventFilter = new IntentFilter("com.nordeto.simplecast.ACTION_SETUP");
        LocalBroadcastManager.getInstance(getBaseFragmentContext())
                .registerReceiver(mCastEventReceiver, localEventFilter);
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getBaseFragmentContext())
                .unregisterReceiver(mCastEventReceiver);
    }

    private void registerRemoteMediaClientCallback() {
        CastMediaUtils.registerRemoteMediaClientCallback(getBaseFragmentContext(),
                mRemoteMediaClientCallback);
    }

    private void unregisterRemoteMediaClientCallback() {
        CastMediaUtils.unregisterRemoteMediaClientCallback(getBaseFragmentContext(),
                mRemoteMediaClientCallback);
    }

    /**
     * Listens to events of CastSession changes.
     */
    private class CastSessionManagerListenerImpl
            implements SessionManagerListener<CastSession> {
        @Override
        public void onSessionEnded(final CastSession session, final int error) {
            LogHelper.d(TAG, "onSessionEnded - session: " + session);
            // Cleared only when the ended session is the one held, so a late end of an older
            // session cannot drop a newer one.
            if (session == mCastSession) {
                mCastSession = null;
            }
            // The status callback is removed whichever session ended.
            unregisterRemoteMediaClientCallback();
        }

        @Override
        public void onSessionResumed(final CastSession session, final boolean wasSuspended) {
            LogHelper.d(TAG, "onSessionResumed - session: " + session);
            // Same steps as onSessionStarted: store the session, then register for status updates.
            mCastSession = session;
            registerRemoteMediaClientCallback();
        }

        @Override
        public void onSessionSuspended(final CastSession session, final int reason) {
            // no-op
        }

        @Override
        public void onSessionResumeFailed(final CastSession session, final int error) {
            // no-op
        }

        @Override
        public void onSessionStarted(final CastSession session, final String sessionId) {
            LogHelper.d(TAG, "onSessionStarted - session: " + session);
            mCastSession = session;
            registerRemoteMediaClientCallback();
        }

        @Override
        public void onSessionStartFailed(final CastSession session, final int error) {
            // no-op
        }

        @Override
        public void onSessionStarting(final CastSession session) {
            // no-op
        }

        @Override
        public void onSessionEnding(final CastSession session) {
            // no-op
        }

        @Override
        public void onSessionResuming(final CastSession session, final String sessionId) {
        }
    }
}
