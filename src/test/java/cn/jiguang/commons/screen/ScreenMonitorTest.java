/*
 * Checks that once screen monitoring is on, a screen-off broadcast reaches the host as an
 * sc_status report that includes a "state" field. The config item 2900 is put in use first and the
 * host's events are cleared.
 */
package cn.jiguang.commons.screen;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.userconfig.ConfigManagerTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ScreenMonitorTest {

    @Test
    public void screenBroadcastIsReportedAsScStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        // The permission granted is the app's own JPUSH_MESSAGE permission, whose name is built
        // from the package name.
        Shadows.shadowOf(app).grantPermissions(app.getPackageName() + ".permission.JPUSH_MESSAGE");
        ConfigManagerTest.use(new JSONArray()
                .put(new JSONObject().put("ci", 2900).put("rp", 0).put("md", 0).put("scc", 10)));
        JCoreManager.clearEvents();

        // Monitoring is enabled before the broadcast is sent; idling the main looper then delivers
        // the broadcast to whatever receivers are registered.
        ScreenMonitor.getInstance().enableMonitoring();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        String report = null;
        // Up to 100 rounds of 20 ms, about two seconds. Inside a round every event is scanned, so
        // the last sc_status event found is kept.
        for (int i = 0; i < 100 && report == null; i++) {
            for (JCoreManager.Event event : JCoreManager.events()) {
                if (event.value != null && event.value.contains("sc_status")) {
                    report = event.value;
                }
            }
            Thread.sleep(20);
        }
        assertTrue(String.valueOf(report), report != null && report.contains("\"state\""));
    }
}
