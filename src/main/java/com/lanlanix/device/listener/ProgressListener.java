/*
 * Receives progress as an int, which FirmwareCheckCallback reports as 100 on completion, or the
 * exception that stopped the work.
 */
package com.lanlanix.device.listener;

public interface ProgressListener {
    void onProgress(int progress);

    void onError(Exception e);
}
