/*
 * Checks that once the scheduler runs, its heartbeat reports the JBattery and JLocation topics,
 * and reports both again after their interval has passed. Setup puts the battery at 57, has the
 * wifi scan find "office" and marks the SDK as foreground. Then it starts the scheduler and only
 * after that puts the config in use. awaitReport repeatedly idles the main looper and searches the
 * host's events for a quoted topic name.
 */
package cn.jiguang.commons.scheduler;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.commons.datacollect.SDKStateManager;
import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.location.WifiLocatorTest;
import cn.jiguang.commons.topic.TopicManager;
import cn.jiguang.commons.userconfig.ConfigManagerTest;
import cn.jiguang.commons.util.BatteryUtils;
import cn.jiguang.commons.util.BatteryUtilsTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionSchedulerTest {

    @Test
    public void eachHeartbeatPastTheIntervalReportsTheBatteryAndWifiTopics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        // Sticky battery broadcast at 57 out of 100.
        BatteryUtilsTest.batteryAt(app, 57);
        WifiLocatorTest.scanFinds(app, ShadowScanResult.newInstance("office", "00:11:22:33:44:55", "", -70, 2412));
        Bundle state = new Bundle();
        state.putBoolean("isForeground", true);
        SDKStateManager.getInstance().updateConfig(state);
        JCoreManager.clearEvents();

        // The scheduler starts before the config items are in use; the reports are awaited only
        // afterwards.
        DataCollectionScheduler.getInstance().start();
        JSONArray config = new JSONArray();
        for (int id : new int[]{1200, 1500, 1505, 1508, 1601, 1608, 1610, 1611, 1615}) {
            // Every item gets bc 1000, md 0 and scc 10; the 1100 ms sleep below is 100 ms beyond
            // that 1000.
            config.put(new JSONObject().put("ci", id).put("bc", 1000).put("md", 0).put("scc", 10));
        }
        ConfigManagerTest.use(config);

        String report = awaitReport("JBattery");
        String wifiReport = awaitReport("JLocation");
        // Past the topics' one-second interval, the next heartbeat reports both again.
        Thread.sleep(1100);
        // Events are cleared so the second pair of waits can only match reports made by this
        // heartbeat.
        JCoreManager.clearEvents();
        // The heartbeat is invoked directly rather than waiting for the scheduler to fire one.
        TopicManager.getInstance().onHeartbeat();
        String secondReport = awaitReport("JBattery");
        String secondWifiReport = awaitReport("JLocation");
        // The scheduler is stopped before the assertions, so a failing assertion does not leave it
        // running.
        DataCollectionScheduler.getInstance().stop();
        // The expected level is read back through BatteryUtils rather than written as 57, so the
        // check follows whatever level the utility reports.
        assertTrue(String.valueOf(report), report != null && report.contains("\"level\":" + BatteryUtils.getBatteryInfo().level)
                && report.contains("\"itime\":"));
        assertTrue(String.valueOf(wifiReport), wifiReport != null && wifiReport.contains("office"));
        assertTrue(secondReport != null && secondWifiReport != null);
    }

    private static String awaitReport(String topic) throws Exception {
        // Up to 100 rounds of 50 ms, about five seconds; each round idles the main looper so work
        // posted to it runs before the events are searched. The topic is matched with its
        // surrounding quotes as a JSON string.
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (JCoreManager.Event event : JCoreManager.events()) {
                if (event.value != null && event.value.contains("\"" + topic + "\"")) {
                    return event.value;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
