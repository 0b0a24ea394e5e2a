/*
 * A Cast framework session for UPnP renderers whose only state is the Device read from the bundle
 * the framework passes in. start and resume report success when the bundle yields a device and
 * report failure with code 8 otherwise, and end always reports ending with code 0.
 */
package com.nordeto.simplecast.upnp;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.framework.Session;
import com.nordeto.simplecast.model.Device;

public class UpnpSession extends Session {

    private final String mSessionId;

    /**
     * Refreshed by each of onStarting, onResuming, start and resume, and null when a bundle
     * carried no device.
     */
    private Device mDevice;

    public UpnpSession(final Context context, final String category, final String sessionId) {
        super(context, category, sessionId);
        mSessionId = sessionId;
    }

    @Override
    protected void onStarting(final Bundle bundle) {
        mDevice = Device.getFromBundle(bundle);
    }

    @Override
    protected void onResuming(final Bundle bundle) {
        mDevice = Device.getFromBundle(bundle);
    }

    @Override
    protected void start(final Bundle bundle) {
        mDevice = Device.getFromBundle(bundle);
        if (mDevice == null) {
            notifyFailedToStartSession(8);
        }
        else {
            notifySessionStarted(mSessionId);
        }

    }

    @Override
    protected void resume(final Bundle bundle) {
        mDevice = Device.getFromBundle(bundle);
        if (mDevice == null) {
            notifyFailedToResumeSession(8);
        }
        else {
            notifySessionResumed(false);
        }

    }

    @Override
    protected void end(final boolean stopCasting) {
        notifySessionEnded(0);
    }

    public Device getDevice() {
        return mDevice;
    }

}
