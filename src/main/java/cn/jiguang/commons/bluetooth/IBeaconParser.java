/*
 * Fills a peripheral's iBeacon data only when the scan record carries a well-formed Apple iBeacon
 * payload. Otherwise it leaves the peripheral unchanged.
 */
package cn.jiguang.commons.bluetooth;

import android.bluetooth.le.ScanResult;

import cn.jiguang.commons.bean.IBeaconData;
import cn.jiguang.commons.bean.Peripheral;

import java.util.Locale;

/**
 * Reads an iBeacon record from the manufacturer data (company 0x004C, prefix 02 15): a 16-byte
 * proximity UUID, big-endian major and minor, and the signed measured power.
 */
final class IBeaconParser {

    static void parseIBeacon(ScanResult result, Peripheral peripheral) {
        if (result == null || result.getScanRecord() == null || peripheral == null) {
            return;
        }
        byte[] data = result.getScanRecord().getManufacturerSpecificData(0x004C);
        // 23 bytes is the 2-byte prefix, the 16-byte UUID, 2 each for major and minor, and 1 for
        // power.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        StringBuilder uuid = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            // Dashes before bytes 6, 8, 10 and 12 give the 8-4-4-4-12 hex grouping.
            if (i == 6 || i == 8 || i == 10 || i == 12) {
                uuid.append('-');
            }
            uuid.append(String.format(Locale.US, "%02x", data[i] & 0xFF));
        }
        IBeaconData iBeacon = new IBeaconData();
        iBeacon.setProximityUuid(uuid.toString());
        // Example: bytes 0x01 0x02 give major 258.
        iBeacon.setMajor(((data[18] & 0xFF) << 8) | (data[19] & 0xFF));
        iBeacon.setMinor(((data[20] & 0xFF) << 8) | (data[21] & 0xFF));
        // The byte stays signed, so 0xC5 becomes -59.
        iBeacon.setMeasuredPower(data[22]);
        peripheral.setIBeaconData(iBeacon);
    }
}
