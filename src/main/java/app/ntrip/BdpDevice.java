/*
 * Wraps a USB serial reader as a Device. Outgoing frames wait in sendQueue, and disconnect stops
 * reading and closes the port.
 */
package app.ntrip;

import com.lanlanix.device.Device;

import java.util.concurrent.LinkedBlockingQueue;

public class BdpDevice extends Device {
    public UsbSerialReader usbPort;
    public final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
    public volatile boolean connected = true;

    public BdpDevice(PortHolder portHolder) {
        this.usbPort = portHolder.driver;
    }

    @Override
    public void disconnect() {
        // Cleared first so that loops checking connected, such as SerialWriter's, stop polling.
        connected = false;
        usbPort.ioManager.stop();
        usbPort.port.close();
    }
}
