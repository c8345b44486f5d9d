/*
 * Thread that writes frames from a BdpDevice's sendQueue to its USB port one at a time, in queue
 * order, while the device stays connected.
 */
package app.ntrip;

import java.util.concurrent.TimeUnit;

public class SerialWriter extends Thread {
    private final BdpDevice device;

    public SerialWriter(BdpDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        try {
            while (device.connected) {
                // The 100 ms poll lets the loop recheck connected, so it ends within about 100 ms
                // of disconnect.
                byte[] frame = device.sendQueue.poll(100, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    device.usbPort.port.write(frame, 500);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
