// Stand-in for usb-serial-for-android.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver, UsbSerialPort {
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbRequest request;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        // In this stub the driver is its own single port, while the library's CdcAcmSerialDriver
        // returns separate port objects from getPorts.
        return List.of(this);
    }

    @Override
    public void open(UsbDeviceConnection usbConnection) throws IOException {
        UsbInterface dataInterface = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                dataInterface = device.getInterface(i);
            }
        }
        if (dataInterface == null || !usbConnection.claimInterface(dataInterface, true)) {
            throw new IOException("No CDC data interface");
        }
        connection = usbConnection;
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                readEndpoint = endpoint;
            } else {
                writeEndpoint = endpoint;
            }
        }
        request = new UsbRequest();
        request.initialize(connection, readEndpoint);
    }

    @Override
    public void setDTR(boolean value) {
        // CDC SET_CONTROL_LINE_STATE
        connection.controlTransfer(0x21, 0x22, value ? 1 : 0, 0, null, 0, 5000);
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, readEndpoint.getMaxPacketSize()));
        if (!request.queue(buffer) || connection.requestWait() != request) {
            throw new IOException("Read failed");
        }
        return buffer.position();
    }

    /**
     * This stub ignores the bulkTransfer result, so a failed write passes silently, whereas the
     * library's write throws IOException on failure.
     */
    @Override
    public void write(byte[] src, int timeout) {
        connection.bulkTransfer(writeEndpoint, src, src.length, timeout);
    }

    @Override
    public void close() {
        request.close();
        connection.close();
    }
}
