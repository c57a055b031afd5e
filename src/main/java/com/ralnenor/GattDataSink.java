package com.ralnenor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Sends data by writing a Bluetooth GATT characteristic.
 */
final class GattDataSink extends DataSink {
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private final static int maxPacketSize = 18;
    private Object monitor;

    protected GattDataSink(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Object monitor) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.monitor = monitor;
    }

    /**
     * Synchronized so that the packets of one send are never interleaved with those of another.
     */
    @SuppressLint("NewApi")
    @Override
    protected final synchronized void send(byte[] data) {
        // An ACK is written as a single value, and the call blocks on monitor until another thread
        // notifies it. The write is made while holding monitor, so its notify cannot come before
        // the wait.
        if (characteristic.getUuid().equals(ReaderUuids.ACK_CHARACTERISTIC_UUID)) {
            characteristic.setValue(data);
            synchronized (monitor) {
                gatt.writeCharacteristic(characteristic);
                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Other data goes out in packets of at most 18 bytes with 50 ms between writes. For
            // example, 40 bytes go out as 18, 18 and 4.
            for (int i = 0; i < data.length; i += maxPacketSize) {
                int packetSize = Math.min(maxPacketSize, data.length - i);

                byte[] packet = new byte[packetSize];
                System.arraycopy(data, i, packet, 0, packet.length);

                characteristic.setValue(packet);
                gatt.writeCharacteristic(characteristic);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    @Override
    protected final void finish() {
        // Do nothing for GATT sink
    }
}
