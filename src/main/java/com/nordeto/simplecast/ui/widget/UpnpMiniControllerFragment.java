/*
 * Adapts the base mini-controller to UPnP devices. It tracks the current UpnpSession through a
 * cast SessionManager listener, which is registered only between onResume and onPause. It also
 * listens for local SetAVTransportURI result broadcasts from onCreate until onDestroy. A
 * successful result sets up and shows the mini controller. The affinity overrides limit it to the
 * UPNP device type and to UpnpSession, and the start intent opens UpnpControllerActivity.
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
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.nordeto.simplecast.model.ActionInvocationResult;
import com.nordeto.simplecast.model.DeviceType;
import com.nordeto.simplecast.ui.UpnpControllerActivity;
import com.nordeto.simplecast.upnp.UpnpSession;
import com.nordeto.simplecast.utils.LogHelper;

public class UpnpMiniControllerFragment extends MiniControllerFragment {

    private static final String TAG = LogHelper.makeLogTag(UpnpMiniControllerFragment.class);

    private CastContext mCastContext;
    private UpnpSession mUpnpSession;

    /**
     * Registered in onCreate, this receiver still gets results while the fragment is paused,
     * unlike the session listener.
     */
    private final BroadcastReceiver mUpnpEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.d(TAG, "Received broadcast intent: " + intent);
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("com.nordeto.simplecast.ACTION_AVTRANSPORT_SETAVTRANSPORTURI".equals(action)) {
                ActionInvocationResult actionInvocationResult = (ActionInvocationResult) intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");
                LogHelper.d(TAG, "Received SetAVTransportURI action invocation result: " + actionInvocationResult.name());
                // The loading indicator is hidden for every result, failures included, so a failed
                // load does not leave it showing.
                setLoadingIndicatorVisibility(View.GONE);
                // The controller is set up and shown only on SUCCESS.
                if (ActionInvocationResult.SUCCESS.equals(actionInvocationResult)) {
                    setupMiniController();
                    setMiniControllerViewVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * A single instance is kept so that the object added in onResume is the same one removed in
     * onPause.
     */
    private final SessionManagerListener<UpnpSession> mUpnpSessionManagerListener = new UpnpSessionManagerListenerImpl();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The CastContext is fetched here because onResume and onPause depend on it being set.
        mCastContext = CastContext.getSharedInstance(getBaseFragmentContext());
        registerBroadcastReceivers();
    }

    @Override
    public void onDestroy() {
        unregisterBroadcastReceivers();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only for UpnpSession, so events from other session types
        // never reach it.
        mCastContext.getSessionManager()
                    .addSessionManagerListener(mUpnpSessionManagerListener, UpnpSession.class);
    }

    @Override
    public void onPause() {
        // Session events that arrive while the fragment is paused are not seen, so mUpnpSession
        // keeps whatever it held at pause.
        mCastContext.getSessionManager()
                    .removeSessionManagerListener(mUpnpSessionManagerListener, UpnpSession.class);
        super.onPause();
    }

    @Override
    protected boolean hasAffinityWithDeviceType(DeviceType deviceType) {
        return DeviceType.UPNP.equals(deviceType);
    }

    @Override
    protected boolean hasAffinityWithSession(Session session) {
        return (session instanceof UpnpSession);
    }

    @Override
    protected Session getSession() {
        // This is null until a session starts or resumes, and null again after the tracked session
        // ends.
        return mUpnpSession;
    }

    @Override
    protected Intent getStartActivityIntent() {
        Intent intent = new Intent();
        intent.setClass(getBaseFragmentContext(), UpnpControllerActivity.class);
        return intent;
    }

    private void registerBroadcastReceivers() {
        // The filter matches only the SetAVTransportURI action, which is the single action the
        // receiver handles.
        IntentFilter setAvtransportUriIntentFilter = new IntentFilter("com.nordeto.simplecast.ACTION_AVTRANSPORT_SETAVTRANSPORTURI");

        LocalBroadcastManager.getInstance(getBaseFragmentContext())
                             .registerReceiver(mUpnpEventReceiver, setAvtransportUriIntentFilter);
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getBaseFragmentContext())
                             .unregisterReceiver(mUpnpEventReceiver);
    }

    private class UpnpSessionManagerListenerImpl implements SessionManagerListener<UpnpSession> {

        @Override
        public void onSessionStarted(UpnpSession session, String sessionId) {
            LogHelper.d(TAG, "onSessionStarted - session: " + session);
            // A start and a resume both replace the tracked session outright.
            mUpnpSession = session;
        }

        @Override
        public void onSessionStartFailed(UpnpSession session, int error) {

        }

        @Override
        public void onSessionEnding(UpnpSession session) {

        }

        @Override
        public void onSessionEnded(UpnpSession session, int error) {
            LogHelper.d(TAG, "onSessionEnded - session: " + session);
            // The field is cleared only when the ending session is the one being tracked, so an
            // end event from an older session leaves a newer one in place.
            if (session == mUpnpSession) {
                mUpnpSession = null;
            }
        }

        @Override
        public void onSessionResumed(UpnpSession session, boolean wasSuspended) {
            LogHelper.d(TAG, "onSessionResumed - session: " + session);
            mUpnpSession = session;
        }

        @Override
        public void onSessionResumeFailed(UpnpSession session, int error) {

        }

        @Override
        public void onSessionSuspended(UpnpSession session, int reason) {

        }

        @Override
        public void onSessionStarting(UpnpSession session) {

        }

        @Override
        public void onSessionResuming(UpnpSession session, String sessionId) {

        }
    }
}
