/*
 * Converts a device found by jUPnP discovery or by the Cast SDK into the app's own Device model
 * with the matching DeviceType; both overloads return null for a null device.
 */
package com.nordeto.simplecast.utils;

import com.google.android.gms.cast.CastDevice;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.DeviceType;

public class ModelUtils {

    public static Device toDevice(org.jupnp.model.meta.Device upnpDevice) {
        if(upnpDevice == null) return null;

        final String name;

        if(upnpDevice.getDetails() != null && upnpDevice.getDetails().getFriendlyName() != null) {
            name = upnpDevice.getDetails().getFriendlyName();
        }else {
            name = upnpDevice.getDisplayString();
        }

        final String identifier = upnpDevice.getIdentity().getUdn().getIdentifierString();

        Device device = new Device();
        device.setIdentifier(identifier);
        // A device that jUPnP does not yet report as fully hydrated gets " *" appended, so "Living
        // Room" becomes "Living Room *". The name is the friendly name, or the display string when
        // the details lack one.
        device.setName(upnpDevice.isFullyHydrated() ? name : name + " *");
        device.setDeviceType(DeviceType.UPNP);

        return device;
    }

    public static Device toDevice(CastDevice castDevice) {
        if(castDevice == null) return null;

        Device device = new Device();
        device.setIdentifier(castDevice.getDeviceId());
        device.setName(castDevice.getFriendlyName());
        device.setDeviceType(DeviceType.CAST);

        return device;
    }
}
