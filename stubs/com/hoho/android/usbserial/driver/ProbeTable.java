// Stand-in for usb-serial-for-android.
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

public class ProbeTable {
    final Map<Integer, Class<? extends UsbSerialDriver>> products = new HashMap<>();

    /**
     * Returns nothing here, unlike the library, which returns the table for chaining.
     */
    public void addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        products.put(vendorId << 16 | productId, driverClass);
    }
}
