/*
 * Registers the UPnP category with the Cast session framework and creates an UpnpSession for each
 * requested id, using a random UUID when the framework passes none.
 */
package com.nordeto.simplecast.upnp;

import android.content.Context;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.UUID;

public class UpnpSessionProvider extends SessionProvider {

    private final Context mAppContext;

    public UpnpSessionProvider(final Context context) {
        super(context, "com.nordeto.simplecast.CATEGORY_UPNP");
        mAppContext = context.getApplicationContext();
    }

    @Override
    public Session createSession(String sessionId) {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }

        return new UpnpSession(mAppContext, "com.nordeto.simplecast.CATEGORY_UPNP", sessionId);
    }

    /**
     * Returning true lets the framework try to resume an UpnpSession instead of only starting new
     * ones.
     */
    @Override
    public boolean isSessionRecoverable() {
        return true;
    }

}
