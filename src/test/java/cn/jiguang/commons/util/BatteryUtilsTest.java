/*
 * Checks that BatteryUtils reads level, scale, charging state and plug type from the sticky
 * ACTION_BATTERY_CHANGED broadcast. batteryAt is shared with other tests. It sends the same sticky
 * broadcast carrying only a level out of 100.
 */
package cn.jiguang.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.model.BatteryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryUtilsTest {

    @Test
    public void batteryInfoComesFromTheStickyBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        // A sticky broadcast stays available after it is sent, so the later battery read can pick
        // it up: level 42 of 100, charging, plugged into USB.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 42);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        app.sendStickyBroadcast(battery);

        BatteryInfo info = BatteryUtils.getBatteryInfo();
        assertEquals(42, info.level);
        assertEquals(100, info.scale);
        // isCharging comes out true because the status extra is BATTERY_STATUS_CHARGING.
        assertTrue(info.isCharging);
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, info.plugged);
    }

    /** The sticky battery broadcast at the level, out of 100, for the tests that collect the battery. */
    public static void batteryAt(Application app, int level) {
        // Only the level and a scale of 100 are put; no status or plug extras are set. For
        // example, level 57 gives a reading of 57 out of 100.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(battery);
    }
}
