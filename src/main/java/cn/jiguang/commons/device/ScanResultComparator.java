/*
 * Sorts Wi-Fi scan results by signal level, highest first.
 */
package cn.jiguang.commons.device;

import android.net.wifi.ScanResult;

import java.util.Comparator;

/**
 * Strongest signal first.
 */
final class ScanResultComparator implements Comparator<ScanResult> {
    @Override
    public int compare(ScanResult a, ScanResult b) {
        // Comparing b before a reverses order, so -40 precedes -70.
        return Integer.compare(b.level, a.level);
    }
}
