/*
 * Receives each Bluetooth device found during a scan.
 */
package com.ralnenor;

import android.bluetooth.BluetoothDevice;

public interface BluetoothScanListener {
    public void onDeviceFound(BluetoothDevice device);
}
