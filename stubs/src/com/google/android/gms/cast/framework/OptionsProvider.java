/*
 * Stand-in for Google Play services' OptionsProvider (com.google.android.gms.cast.framework): the
 * app's class, named in its manifest, that gives CastContext its options and session providers.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {

    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
