/*
 * Stand-in for Google Play services' CastContext (com.google.android.gms.cast.framework): one per
 * process. It reads the app's OptionsProvider class from the manifest meta-data
 * com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME, makes the session manager for
 * the Cast sessions of the receiver application id and the provider's additional session
 * providers, and adds the stand-in Cast receiver's route provider to the MediaRouter.
 * Must first be called on the main thread.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;

public class CastContext {

    private static final String OPTIONS_PROVIDER_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sInstance;

    private final Context mAppContext;
    private final SessionManager mSessionManager;

    private CastContext(Context appContext) {
        mAppContext = appContext;
        final OptionsProvider optionsProvider = readOptionsProvider(appContext);
        final String castCategory = CastMediaControlIntent.categoryForCast(
                optionsProvider.getCastOptions(appContext).getReceiverApplicationId());
        final List<SessionProvider> sessionProviders = new ArrayList<>();
        sessionProviders.add(new SessionProvider(appContext, castCategory) {
            @Override
            public Session createSession(String sessionId) {
                return new CastSession(getContext(), getCategory(), sessionId);
            }

            @Override
            public boolean isSessionRecoverable() {
                return false;
            }
        });
        final List<SessionProvider> additional = optionsProvider.getAdditionalSessionProviders(appContext);
        if (additional != null) {
            sessionProviders.addAll(additional);
        }
        final MediaRouter mediaRouter = MediaRouter.getInstance(appContext);
        mediaRouter.addProvider(new CastReceiverProvider(appContext, castCategory));
        mSessionManager = new SessionManager(mediaRouter, sessionProviders);
    }

    /**
     * A new application context (a new test application on the host) gets a new instance.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        final Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new CastContext(appContext);
        }
        return sInstance;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        mSessionManager.addCastStateListener(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        mSessionManager.removeCastStateListener(listener);
    }

    private static OptionsProvider readOptionsProvider(Context context) {
        try {
            final ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            final String className = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_KEY);
            if (className == null) {
                throw new IllegalStateException("The manifest has no meta-data " + OPTIONS_PROVIDER_KEY);
            }
            return (OptionsProvider) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot make the OptionsProvider", e);
        }
    }
}
