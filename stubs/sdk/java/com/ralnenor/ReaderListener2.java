// Stands in for the vendor Shuttle reader SDK, playing the reader on the jack too: its listener.
package com.ralnenor;

/**
 * Events from the Shuttle reader.
 */
public interface ReaderListener2 {
    void onReceiveMsgCardData(byte status, byte[] cardData);

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgTimeout(String message);

    void onReceiveMsgToConnect();

    boolean grantRequest(int type, String message);

    void onReceiveMsgNotification();

    void onReceiveMsgFailureInfo(int code, String message);

    void onReceiveMsgToCalibrateReader();

    void onReceiveMsgCommandResult(int commandType, byte[] result);
}
