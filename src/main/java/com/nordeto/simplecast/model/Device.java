package com.nordeto.simplecast.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.nordeto.simplecast.AppKeys;

import java.util.Objects;

/**
 * A receiver the app casts to: a UPnP renderer or a Cast device. Two devices are equal when their
 * identifier and type are, whatever their names, so a route that comes back is recognised even
 * when its name changed.
 */
public class Device implements Parcelable {

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    private String identifier;
    private String name;
    private DeviceType deviceType;

    public Device() {
    }

    /**
     * Reads the device a route carries in its extras under EXTRA_DEVICE; null when there is none.
     */
    public static Device getFromBundle(Bundle bundle) {
        if (bundle == null) return null;
        bundle.setClassLoader(Device.class.getClassLoader());
        return bundle.getParcelable(AppKeys.EXTRA_DEVICE);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * The name, as messages show it.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Device device = (Device) o;
        return Objects.equals(identifier, device.identifier) && deviceType == device.deviceType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, deviceType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeInt(deviceType == null ? -1 : deviceType.ordinal());
    }

    private Device(Parcel in) {
        identifier = in.readString();
        name = in.readString();
        int tmpDeviceType = in.readInt();
        deviceType = tmpDeviceType == -1 ? null : DeviceType.values()[tmpDeviceType];
    }
}
