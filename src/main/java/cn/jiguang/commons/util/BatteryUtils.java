/*
 * Reads the battery state from the battery-changed status Intent, turns it into a BatteryInfo and
 * caches the result for five seconds. getBatteryInfo either returns the cache or calls
 * readBatteryInfo. readBatteryInfo gets the Intent through ReceiverRegistrar and hands it to
 * fillBatteryInfo, which uses mapBatteryStatus for the status field.
 */
package cn.jiguang.commons.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import cn.jiguang.commons.model.BatteryInfo;
import cn.jiguang.commons.log.Logger;

public abstract class BatteryUtils {

    private static final String TAG = "BatteryUtils";

    private static volatile BatteryInfo cachedBattery;
    private static volatile long cacheTime;

    public static BatteryInfo getBatteryInfo() {
        long now = System.currentTimeMillis();

        // A value younger than 5000 ms is reused: read at t=1000, a call at t=5999 returns it and
        // one at t=6000 reads again. readBatteryInfo never returns null, so after the first call
        // only age decides, and a default BatteryInfo from a failed read is cached the same way.
        if (cachedBattery != null && (now - cacheTime) < 5000) {
            return cachedBattery;
        }

        BatteryInfo info = readBatteryInfo();
        cachedBattery = info;
        // The timestamp is taken before the read, so the read's own duration counts against the
        // window.
        cacheTime = now;
        return info;
    }

    /**
     * 从系统广播中读取电池信息。
     */
    private static BatteryInfo readBatteryInfo() {
        // Returned unfilled when the context or status Intent is missing or an exception is
        // thrown, so callers always get an object.
        BatteryInfo info = new BatteryInfo();

        try {
            Context context = ContextHolder.getContext();
            if (context == null) {
                Logger.warn(TAG, "Context null, cannot get battery info");
                return info;
            }

            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent status = ReceiverRegistrar.registerReceiver(context, null, filter, false);

            if (status == null) {
                Logger.warn(TAG, "Failed to get battery status intent");
                return info;
            }

            fillBatteryInfo(status, info);

        } catch (Exception e) {
            Logger.error(TAG, "Error fetching battery info: " + e.getMessage());
        }

        return info;
    }

    private static void fillBatteryInfo(Intent status, BatteryInfo info) {
        // -1 is the default for every missing extra and serves as the missing marker below. Level
        // becomes a percentage of scale: level 57 with scale 200 gives 28.5, rounded to 29. A
        // missing level, or a scale of 0 or less, gives -1.
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level != -1 && scale != -1 && scale > 0) {
            info.level = Math.round((level * 100.0f) / scale);
        } else {
            info.level = -1;
        }
        info.scale = scale;

        int statusCode = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        info.status = mapBatteryStatus(statusCode);

        int temperature = status.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        info.temperature = (temperature == -1) ? -1 : temperature;

        int voltage = status.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        info.voltage = (voltage == -1) ? -1 : voltage;

        // Taken from the raw status code, not from the mapped value.
        info.isCharging = (statusCode == BatteryManager.BATTERY_STATUS_CHARGING ||
                statusCode == BatteryManager.BATTERY_STATUS_FULL);

        int plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        info.isPlugged = (plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
        info.plugged = plugged;
    }

    /**
     * A missing EXTRA_STATUS arrives as -1 and falls to the default, so it maps to -1, while an
     * explicit unknown status maps to 0.
     */
    private static int mapBatteryStatus(int status) {
        switch (status) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                return 0;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return 2; // 充电中
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return 1; // 放电中
            case BatteryManager.BATTERY_STATUS_FULL:
                return 3; // 已充满
            default:
                return -1; // 未知
        }
    }

}
