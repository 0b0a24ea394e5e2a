/*
 * Stand-in for Google Play services' SessionProvider (com.google.android.gms.cast.framework): makes
 * the sessions for the MediaRouter routes of its control category.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public abstract class SessionProvider {

    private final Context mContext;
    private final String mCategory;

    protected SessionProvider(Context context, String category) {
        mContext = context;
        mCategory = category;
    }

    public final Context getContext() {
        return mContext;
    }

    public final String getCategory() {
        return mCategory;
    }

    public abstract Session createSession(String sessionId);

    public abstract boolean isSessionRecoverable();
}
