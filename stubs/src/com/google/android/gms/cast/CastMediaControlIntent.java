/*
 * Stand-in for Google Play services' CastMediaControlIntent (com.google.android.gms.cast): the
 * MediaRouter control category of the Cast receivers that run a given receiver application.
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
