package cn.jiguang.commons.bluetooth;

import cn.jiguang.commons.bean.BleInfo;

/** Receives the result of one Bluetooth scan cycle, or why it failed. */
public interface ScanCallback {
    void onResult(BleInfo bleInfo);

    void onError(String message);
}
