/*
 * Bridges native parsing to Java. setDataReceiverListener must be called before any frame arrives,
 * and each onFrame is posted to that handler's thread for the DataReceiver.
 */
package com.lanlanix.device.bdp;

import android.os.Handler;

import app.ntrip.DataReceiver;

public class BDPJni {
    private static volatile DataReceiver receiver;
    private static volatile Handler handler;

    public static void setDataReceiverListener(DataReceiver dataReceiver, Handler dataHandler) {
        receiver = dataReceiver;
        handler = dataHandler;
    }

    // The native side calls onFrame for each whole frame.
    public static native void parse(byte[] data);

    public static void onFrame(int command, byte[] payload) {
        // Captures the current receiver now, so the posted frame still goes to it if
        // setDataReceiverListener replaces it before the handler runs.
        DataReceiver dataReceiver = receiver;
        handler.post(() -> dataReceiver.onFrame(command, payload));
    }
}
