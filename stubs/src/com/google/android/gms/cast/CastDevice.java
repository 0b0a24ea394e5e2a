/*
 * Stand-in for Google Play services' CastDevice (com.google.android.gms.cast): a Cast receiver as
 * the extras of its MediaRouter route describe it.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {

    private static final String KEY_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    private static final String KEY_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";

    private final String mDeviceId;
    private final String mFriendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    /**
     * Returns null when the bundle holds no Cast device.
     */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(KEY_DEVICE_ID) == null) {
            return null;
        }
        return new CastDevice(extras.getString(KEY_DEVICE_ID), extras.getString(KEY_FRIENDLY_NAME));
    }

    public void putInBundle(Bundle extras) {
        extras.putString(KEY_DEVICE_ID, mDeviceId);
        extras.putString(KEY_FRIENDLY_NAME, mFriendlyName);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }
}
