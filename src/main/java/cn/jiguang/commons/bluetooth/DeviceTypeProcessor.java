package cn.jiguang.commons.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import cn.jiguang.commons.bean.Peripheral;

/**
 * Sets a peripheral's type from its class of device, with the codes that the profile checks use:
 * 1 for a headset or hands-free device, 8 for other audio. Other classes leave the type unchanged.
 */
final class DeviceTypeProcessor {

    static void setDeviceType(Peripheral peripheral, BluetoothDevice device, BluetoothClass btClass) {
        if (peripheral == null || btClass == null
                || btClass.getMajorDeviceClass() != BluetoothClass.Device.Major.AUDIO_VIDEO) {
            return;
        }
        int deviceClass = btClass.getDeviceClass();
        if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
            peripheral.setType(1);
        } else {
            peripheral.setType(8);
        }
    }
}
