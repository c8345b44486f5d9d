/*
 * Base type for a connected device. deviceInfo and locationListener are public so that receiving
 * code can set and read them directly, and each subclass defines disconnect.
 */
package com.lanlanix.device;

import android.location.LocationListener;

import com.lanlanix.device.bean.DeviceInfo;

public abstract class Device {
    public DeviceInfo deviceInfo;
    public LocationListener locationListener;

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setLocationListener(LocationListener listener) {
        this.locationListener = listener;
    }

    public abstract void disconnect();
}
