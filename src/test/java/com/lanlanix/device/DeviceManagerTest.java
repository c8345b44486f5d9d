package com.lanlanix.device;

import static android.hardware.usb.UsbConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.*;
import android.location.Location;
import android.os.Looper;

import app.ntrip.BdpDevice;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.lanlanix.device.bean.DeviceInfo;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final List<Location> locations = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        DeviceManager.disconnect();
        server.shutdown();
    }

    private UsbDevice attach(int productId, int interfaceClass) {
        UsbInterface data = new UsbInterface(1, 0, "data", interfaceClass, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x01, USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{data});
        UsbDevice device = new UsbDevice.Builder("usb" + productId, 0x0483, productId, 2, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Device connect() throws Exception {
        attach(0x5740, USB_CLASS_CDC_DATA);
        Device device = DeviceManager.connectDevice(context, DeviceManager.getSerialDeviceList(context).get(0));
        device.setLocationListener(locations::add);
        UsbDeviceConnection receiver = ReflectionHelpers.getField(((BdpDevice) device).usbPort.port, "connection");
        idle();
        byte[] query = new byte[3];
        shadowOf(receiver).readOutgoingData(query);
        assertArrayEquals(new byte[]{(byte) 0xAA, 5, 0}, query);
        // stray bytes, an info frame, a position frame
        shadowOf(receiver).writeIncomingData("\u0013\u00AA\u0005\u000BSN1,FW2,HW3\u00AA\u0001\u001030.5,114.25,20.0".getBytes("ISO-8859-1"));
        for (int i = 0; i < 100 && locations.isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        return device;
    }

    @Test
    public void listsAndReportsOnlyKnownDevices() {
        List<UsbSerialDriver> attached = new ArrayList<>();
        DeviceManager.registerDeviceAttachListener(context, attached::add);
        attach(0x1234, USB_CLASS_CDC_DATA);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        assertTrue(attached.isEmpty());

        UsbDevice known = attach(0x5740, USB_CLASS_CDC_DATA);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        assertEquals(known, attached.get(0).getDevice());
    }

    @Test
    public void permissionAnswerReachesListenerOnce() {
        List<Boolean> answers = new ArrayList<>();
        attach(0x5740, USB_CLASS_CDC_DATA);
        context.getApplicationInfo().targetSdkVersion = 35;
        DeviceManager.requestPermission(context, DeviceManager.getSerialDeviceList(context).get(0), answers::add);
        for (int i = 0; i < 2; i++) {
            context.sendBroadcast(new Intent("com.lanlanix.device.GRANT_USB")
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            idle();
        }
        assertEquals(List.of(true), answers);
    }

    @Test
    public void connectsReportsInfoAndPositionAndDisconnects() throws Exception {
        Device device = connect();
        DeviceInfo info = device.getDeviceInfo();
        assertEquals("SN1 FW2 HW3", info.getSerialNumber() + " " + info.getFirmwareVersion() + " " + info.getHardwareVersion());
        Location location = locations.get(0);
        assertEquals("30.5 114.25 20.0", location.getLatitude() + " " + location.getLongitude() + " " + location.getAltitude());
        DeviceManager.disconnect();
        assertNull(DeviceManager.getInstance().getDevice());
    }

    @Test
    public void connectFailsWithoutDataInterface() {
        attach(0x5740, USB_CLASS_VENDOR_SPEC);
        assertNull(DeviceManager.connectDevice(context, DeviceManager.getSerialDeviceList(context).get(0)));
    }

    @Test
    public void updatePostsDeviceInfoAndDownloadsFirmware() throws Exception {
        DeviceManager.updateUrl = server.url("/version").toString();
        DeviceManager.update();
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));

        connect();
        server.enqueue(new MockResponse().setBody("{\"url\":\"" + server.url("/firmware") + "\"}"));
        server.enqueue(new MockResponse().setBody("FIRMWARE"));
        DeviceManager.update();
        assertEquals("device_sn=SN1&firmware_version=FW2&hardware_version=HW3",
                server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        File file = new File(context.getExternalFilesDir("download"), "firmware.bin");
        for (int i = 0; i < 100 && file.length() < 8; i++) {
            Thread.sleep(20);
        }
        assertEquals("FIRMWARE", new String(Files.readAllBytes(file.toPath())));
    }
}
