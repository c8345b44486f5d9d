/*
 * Handles messages on a given looper: message 0xAA05 queues the three-byte frame AA 05 00 on the
 * current device for writing.
 */
package app.ntrip;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanlanix.device.Device;
import com.lanlanix.device.DeviceManager;

public class BdpHandler extends Handler {
    public BdpHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        Device device = DeviceManager.getInstance().getDevice();
        // Other codes, and a current device that is null or not a BdpDevice, are ignored.
        if (msg.what == 0xAA05 && device instanceof BdpDevice) {
            ((BdpDevice) device).sendQueue.add(new byte[]{(byte) 0xAA, 0x05, 0x00});
        }
    }
}
