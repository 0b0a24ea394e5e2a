/*
 * Distinguishes the two kinds of target device, Cast and UPnP.
 */
package com.nordeto.simplecast.model;

public enum DeviceType {
    CAST,
    UPNP
}
