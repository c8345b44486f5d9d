/*
 * Mutable holder whose driver BdpDevice reads once, in its constructor.
 */
package app.ntrip;

public class PortHolder {
    public UsbSerialReader driver;
}
