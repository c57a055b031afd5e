// Stand-in for the vendor firmware-update (OTA) SDK: the two members the A200 engine calls, plain.
package com.bbpos.bbdevice.ota;

import android.content.Context;

public class BBDeviceOTAController {
    private static BBDeviceOTAController instance;

    public static synchronized BBDeviceOTAController getInstance(Context context, Object listener) {
        if (instance == null) {
            instance = new BBDeviceOTAController();
        }
        return instance;
    }

    /**
     * Notice of the reader's state to an update in progress; with no update running it does
     * nothing.
     */
    public void internalFunction1(boolean abort, String message) {
    }
}
