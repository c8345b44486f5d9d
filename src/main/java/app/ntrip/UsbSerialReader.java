/*
 * Listener for the serial IO manager that passes each received chunk unchanged to the native
 * BDPJni parser. Its port and ioManager fields are public and are not assigned in this class.
 */
package app.ntrip;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.lanlanix.device.bdp.BDPJni;

public class UsbSerialReader implements SerialInputOutputManager.Listener {
    public UsbSerialPort port;
    public SerialInputOutputManager ioManager;

    @Override
    public void onNewData(byte[] data) {
        BDPJni.parse(data);
    }

    @Override
    public void onRunError(Exception e) {
        e.printStackTrace();
    }
}
