/*
 * Turns decoded frames into device state. The payload is split as comma-separated text; command
 * 0x05 stores the first three fields as DeviceInfo, and command 0x01 reports them as a position.
 */
package app.ntrip;

import android.location.Location;

import com.lanlanix.device.bean.DeviceInfo;

public class DataReceiver {
    private final BdpDevice device;

    public DataReceiver(BdpDevice device) {
        this.device = device;
    }

    public void onFrame(int command, byte[] payload) {
        // A payload with fewer than three fields throws ArrayIndexOutOfBoundsException, and a
        // position field that is not a number throws NumberFormatException.
        String[] fields = new String(payload).split(",");
        if (command == 0x05) {
            device.deviceInfo = new DeviceInfo(fields[0], fields[1], fields[2]);
        } else if (command == 0x01 && device.locationListener != null) {
            // Payload 30.5,114.25,20.0 gives latitude 30.5, longitude 114.25 and altitude 20.0.
            // With no listener set, position frames are dropped.
            Location location = new Location("BeiDou");
            location.setLatitude(Double.parseDouble(fields[0]));
            location.setLongitude(Double.parseDouble(fields[1]));
            location.setAltitude(Double.parseDouble(fields[2]));
            device.locationListener.onLocationChanged(location);
        }
    }
}
