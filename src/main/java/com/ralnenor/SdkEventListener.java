package com.ralnenor;

/**
 * Events a Bluetooth reader sends on its own: connection changes and unsolicited data.
 */
public interface SdkEventListener {
    void onConnected();

    void onDisconnected();

    void onReaderActive(boolean active);

    void onKeyPressed(int key);

    void onCardData(CardData cardData);

    void onDeviceStatus(DeviceStatus status, String message);

    void onBatteryStatus(BatteryStatus batteryStatus);

    void onBarcodeScan(String data);
}
