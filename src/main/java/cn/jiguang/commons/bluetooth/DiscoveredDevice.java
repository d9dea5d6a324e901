package cn.jiguang.commons.bluetooth;

import android.bluetooth.BluetoothDevice;

/** A device found by classic discovery (ACTION_FOUND), with its signal and any raw record bytes. */
public final class DiscoveredDevice {
    final BluetoothDevice device;
    final int rssi;
    final byte[] scanRecord;

    DiscoveredDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
