/*
 * Immutable value holding a device's serial number, firmware version and hardware version, in
 * constructor order. DataReceiver fills it from the first three comma-separated fields of an info
 * frame.
 */
package com.lanlanix.device.bean;

public class DeviceInfo {
    private final String serialNumber;
    private final String firmwareVersion;
    private final String hardwareVersion;

    public DeviceInfo(String serialNumber, String firmwareVersion, String hardwareVersion) {
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }
}
