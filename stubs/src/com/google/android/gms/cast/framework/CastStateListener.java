/*
 * Stand-in for Google Play services' CastStateListener (com.google.android.gms.cast.framework):
 * hears each change of the CastState.
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener {

    void onCastStateChanged(int newState);
}
