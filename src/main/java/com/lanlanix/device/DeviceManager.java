/*
 * Manages one USB serial device connection through a process-wide singleton. It listens for attach
 * broadcasts, probes for supported drivers and requests USB permission. It then opens the first
 * port and wires a reader, writer, native data listener and handler around it, and it can post a
 * firmware version check to a remote endpoint. The singleton holds the current device and the
 * application context that connectDevice and update read. connectDevice disconnects any previous
 * device first, and update does nothing until a connected device reports its info.
 */
package com.lanlanix.device;

import app.ntrip.BdpDevice;
import app.ntrip.BdpHandler;
import app.ntrip.DataReceiver;
import app.ntrip.FirmwareCheckCallback;
import app.ntrip.PortHolder;
import app.ntrip.SerialWriter;
import app.ntrip.UsbSerialReader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.listener.OnDeviceAttachListener;
import com.lanlanix.device.listener.OnUSBPermissionListener;
import com.lanlanix.device.listener.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DeviceManager {
    /**
     * Current connection, replaced by connectDevice and cleared by disconnect; it is null when
     * nothing is connected or when the last open attempt failed.
     */
    public Device device;
    public Context context;
    public OnDeviceAttachListener attachListener;
    /**
     * Created lazily by getReceiver and kept for reuse, so unregistering and re-registering always
     * act on the same receiver object.
     */
    public static BroadcastReceiver attachReceiver;
    public static String updateUrl = "https://updates.example/api/version/get";

    static {
        // Runs once when the class is first initialized, so the native library is loaded before
        // any method of this class executes.
        System.loadLibrary("BeiDouProbe");
    }

    /**
     * The holder class is initialized on the first call, so the JVM creates the single instance
     * lazily and only once.
     */
    public static DeviceManager getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * 监听USB 设备插入状态
     */
    public static void registerDeviceAttachListener(final Context context, final OnDeviceAttachListener listener) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Only the latest listener is kept, and the receiver reads this field when a broadcast
        // arrives rather than capturing it.
        getInstance().attachListener = listener;
        try {
            // Unregistering first keeps repeated calls from stacking registrations of the same
            // receiver; the IllegalArgumentException thrown when it was not yet registered is
            // ignored.
            context.getApplicationContext().unregisterReceiver(getReceiver());
        } catch (IllegalArgumentException notRegistered) {
        }
        context.getApplicationContext().registerReceiver(getReceiver(), intentFilter);
    }

    public static BroadcastReceiver getReceiver() {
        if (attachReceiver == null) {
            attachReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                        // Drivers are probed again on every attach broadcast, and only the first
                        // supported one is reported to the listener.
                        List<UsbSerialDriver> devList = getSerialDeviceList(context);
                        // the attached device may not be a supported serial device
                        if (devList.isEmpty()) {
                            return;
                        }
                        UsbSerialDriver dev = devList.get(0);
                        if (getInstance().attachListener != null) {
                            getInstance().attachListener.onDeviceAttach(dev);
                        }
                    }
                }
            };
        }
        return attachReceiver;
    }

    /**
     * 连接设备
     */
    public static Device connectDevice(Context context, UsbSerialDriver serialDriver) {
        // Tears down any existing connection, including its 200 ms pause, before a new port is
        // opened.
        disconnect();
        // The context is set only once, so later calls keep the first application context.
        if (DeviceManager.getInstance().getContext() == null) {
            getInstance().setContext(context.getApplicationContext());
        }
        UsbSerialReader usbReader = new UsbSerialReader();
        PortHolder portHolder;
        {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            try {
                UsbDeviceConnection connection = usbManager.openDevice(serialDriver.getDevice());
                // Only the first port of the driver is used.
                UsbSerialPort port = serialDriver.getPorts().get(0);
                port.open(connection);
                port.setDTR(true);
                portHolder = new PortHolder();
                usbReader.port = port;
                usbReader.ioManager = new SerialInputOutputManager(port, usbReader);
                // The 500 ms read timeout is handed to the IO manager before its thread is
                // started.
                usbReader.ioManager.setReadTimeout(500);
                usbReader.ioManager.start();
                portHolder.driver = usbReader;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while opening leaves portHolder null, so the stored device becomes
                // null and null is returned.
                portHolder = null;
            }
        }

        BdpDevice result = null;
        if (portHolder != null) {
            result = new BdpDevice(portHolder);
            result.usbPort = usbReader;
            new SerialWriter(result).start();
            // The handler is bound to the calling thread's looper, so its messages are handled on
            // that thread.
            Looper looper = Looper.myLooper();
            Handler handler = new BdpHandler(looper);
            DataReceiver receiver = new DataReceiver(result);
            BDPJni.setDataReceiverListener(receiver, handler);
            // Starts processing by sending message 0xAA05 to the BdpHandler.
            handler.sendEmptyMessage(0xAA05);
        }
        getInstance().device = result;
        return result;
    }

    /**
     * 断开连接
     */
    public static void disconnect() {
        Device device = getInstance().getDevice();
        if (device != null) {
            device.setLocationListener(null);
            device.disconnect();
            getInstance().device = null;
            try {
                // Blocks the caller for 200 ms after a real disconnect; there is no pause when
                // nothing was connected.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 申请权限
     */
    public static void requestPermission(Context context, UsbSerialDriver serialDriver,
                                         final OnUSBPermissionListener permissionListener) {
        String ACTION_USB_PERMISSION = "com.lanlanix.device.GRANT_USB";
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        // One-shot receiver that unregisters itself after the first matching broadcast;
        // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts from this app.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    if (permissionListener != null) {
                        // A missing grant extra is treated as a denial.
                        permissionListener.onPermissionReceiver(
                                intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        );
                    }
                    context.unregisterReceiver(this);
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // The explicit package keeps the broadcast inside this app, and FLAG_MUTABLE lets the
        // system add the permission result extras to the intent.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbManager.requestPermission(serialDriver.getDevice(), permissionIntent);
    }

    /**
     * 获取USB 设备列表
     */
    public static List<UsbSerialDriver> getSerialDeviceList(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ProbeTable customTable = new ProbeTable();
        // Maps one vendor and product ID pair to the CDC-ACM driver; because the prober uses only
        // this table, other devices are not returned and the list can be empty.
        customTable.addProduct(0x0483, 0x5740, CdcAcmSerialDriver.class);
        UsbSerialProber prober = new UsbSerialProber(customTable);
        return prober.findAllDrivers(usbManager);
    }

    /**
     * 无线升级
     */
    public static void update() {
        Device device = DeviceManager.getInstance().getDevice();
        // Silently does nothing unless a device is connected and reports its info.
        if (device == null) return;
        DeviceInfo deviceInfo = device.getDeviceInfo();
        if (deviceInfo == null) return;
        Context context = DeviceManager.getInstance().getContext();
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onError(Exception e) {

            }
        };

        // The target file lives in the app-specific external "download" directory and is created
        // empty if it is missing.
        File file = new File(context.getExternalFilesDir("download"), "firmware.bin");
        if (!file.exists()) {
            File dir = file.getParentFile();
            boolean result = dir != null;
            if (dir != null) {
                if (dir.exists()) {
                    // If the parent path exists but is not a directory, result is false and no
                    // file is created.
                    result = dir.isDirectory();
                } else {
                    result = dir.mkdirs();
                }
            }
            if (result) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        OkHttpClient client = new OkHttpClient();
        // Sends the serial number, firmware version and hardware version as POST form fields.
        Request request = new Request.Builder()
                .url(updateUrl)
                .post(new FormBody.Builder()
                        .add("device_sn", deviceInfo.getSerialNumber())
                        .add("firmware_version", deviceInfo.getFirmwareVersion())
                        .add("hardware_version", deviceInfo.getHardwareVersion())
                        .build())
                .build();
        Call call = client.newCall(request);
        // Runs asynchronously, so update returns at once; the callback receives the target file
        // and the progress listener.
        call.enqueue(new FirmwareCheckCallback(progressListener, file));
    }

    public void setContext(Context context) {
        // Always stores the application context, even if an activity is passed, so the singleton
        // does not hold an activity.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public Device getDevice() {
        return device;
    }

    public static class InstanceHolder {
        public static final DeviceManager instance = new DeviceManager();
    }
}
