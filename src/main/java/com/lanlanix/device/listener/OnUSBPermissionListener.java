/*
 * Callback told whether USB permission was granted.
 */
package com.lanlanix.device.listener;

public interface OnUSBPermissionListener {
    void onPermissionReceiver(boolean granted);
}
