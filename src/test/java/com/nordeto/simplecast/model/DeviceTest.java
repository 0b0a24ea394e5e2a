package com.nordeto.simplecast.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import com.nordeto.simplecast.AppKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void deviceComesBackEqualFromARoutesParceledExtras() {
        Device device = new Device();
        device.setIdentifier("uuid:1234");
        device.setName("Living room");
        device.setDeviceType(DeviceType.UPNP);
        Bundle extras = new Bundle();
        extras.putParcelable(AppKeys.EXTRA_DEVICE, device);

        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(extras);
        parcel.setDataPosition(0);
        Device routeDevice = Device.getFromBundle(parcel.readBundle());
        parcel.recycle();

        assertEquals(device, routeDevice);
        assertEquals(device.hashCode(), routeDevice.hashCode());
        assertEquals("Living room", routeDevice.getName());
        // a renderer not yet fully hydrated carries another name but is the same device
        routeDevice.setName("Living room *");
        assertEquals(device, routeDevice);
        routeDevice.setDeviceType(DeviceType.CAST);
        assertNotEquals(device, routeDevice);
        assertNull(Device.getFromBundle(new Bundle()));
    }
}
