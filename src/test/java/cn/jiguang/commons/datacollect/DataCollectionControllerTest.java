/*
 * Exercises the controller's timing rules: the server clock offset kept by SDKStateManager, the
 * protection window counted from registration, and the per-topic interval read from the
 * configuration. Each test binds the Robolectric application through AppContextHolder before
 * anything else.
 */
package cn.jiguang.commons.datacollect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.device.PrefsStore;
import cn.jiguang.commons.model.DataConfig;
import cn.jiguang.commons.userconfig.ConfigManagerTest;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionControllerTest {

    @Test
    public void eachServerTimeSetsTheOffset() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        // Two offsets in turn show that a later serverTime replaces the earlier offset rather than
        // keeping the first.
        for (long offsetSeconds : new long[]{100L, 500L}) {
            Bundle state = new Bundle();
            state.putLong("serverTime", System.currentTimeMillis() + offsetSeconds * 1000L);
            SDKStateManager.getInstance().updateConfig(state);
            // toServerSeconds(0) gives the offset alone in seconds. For example, a serverTime 500
            // s ahead yields about 500, with one second allowed for the time between the two
            // calls.
            long seconds = SDKStateManager.getInstance().toServerSeconds(0L);
            assertTrue(String.valueOf(seconds), Math.abs(seconds - offsetSeconds) <= 1);
        }
    }

    @Test
    public void protectionWindowCountsFromRegistrationAndEnds() throws Exception {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        DataConfig config = new DataConfig();
        config.setId(1200);
        // One hour of protection, counted from the regId set below, so the check right after
        // registration falls inside it.
        config.setRegisterProtectionTime(60 * 60 * 1000L);
        Bundle state = new Bundle();
        state.putString("regId", "reg-1");
        SDKStateManager.getInstance().updateConfig(state);

        assertTrue(DataCollectionController.getInstance().isWithinInterval(config));
        // Shrinking the window to 1 ms and sleeping 5 ms moves now past its end.
        config.setRegisterProtectionTime(1L);
        Thread.sleep(5);
        assertFalse(DataCollectionController.getInstance().isWithinInterval(config));
    }

    @Test
    public void topicIsSkippedInsideItsInterval() throws Exception {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        // Item 1200 is given a bc of 3600000 ms, one hour.
        ConfigManagerTest.use(new JSONArray()
                .put(new JSONObject().put("ci", 1200).put("bc", 3600000)));
        long now = System.currentTimeMillis();
        DataCollectionController controller = DataCollectionController.getInstance();

        // JBattery_blt holds the topic's last time. One second ago lies inside the hour, so the
        // topic is refused; two hours ago lies past it, so it is collected.
        PrefsStore.getInstance().putLong("JBattery_blt", now - 1000L);
        assertFalse(controller.shouldCollectTopic("JBattery", now));
        PrefsStore.getInstance().putLong("JBattery_blt", now - 2 * 3600000L);
        assertTrue(controller.shouldCollectTopic("JBattery", now));
    }
}
