package cn.jiguang.commons.bluetooth;

import android.text.TextUtils;

import cn.jiguang.commons.bean.Peripheral;

/**
 * Merges a later report of an address into the stored peripheral: the newest signal, and any
 * name, type, UUIDs and advertisement data that the stored one lacks.
 */
final class PeripheralMerger {

    static void merge(Peripheral existing, Peripheral update) {
        if (existing == null || update == null) {
            return;
        }
        existing.setRssi(update.getRssi());
        if (TextUtils.isEmpty(existing.getName()) && !TextUtils.isEmpty(update.getName())) {
            existing.setName(update.getName());
        }
        if (existing.getType() == 0) {
            existing.setType(update.getType());
        }
        if (update.getUuids() != null) {
            for (Object uuid : update.getUuids()) {
                if (existing.getUuids() == null || !existing.getUuids().contains(uuid)) {
                    existing.addUuid((String) uuid);
                }
            }
        }
        if (update.getEddystoneData() != null) {
            existing.setEddystoneData(update.getEddystoneData());
        }
        if (update.getIBeaconData() != null) {
            existing.setIBeaconData(update.getIBeaconData());
        }
    }
}
