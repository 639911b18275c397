/*
 * Reports whether a Bluetooth headset profile is currently connected.
 */
package com.braranor.pixy.common.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

public class NetworkUtil {
    /**
     * Whether a Bluetooth headset is connected.
     */
    public static boolean isHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is null on devices without Bluetooth, which yields false.
        return adapter != null
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }
}
