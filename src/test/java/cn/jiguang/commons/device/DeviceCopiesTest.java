/*
 * Covers the scheduler, stats reporter, SDK state manager, user switches and cache of
 * cn.jiguang.commons.device through their public calls. Each result is checked where it surfaces:
 * events recorded by JCoreManager, counts in the exception-stats file read through
 * DataManagerTest.savedStat, values in PrefsStore, and the cache's memory.
 */
package cn.jiguang.commons.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.commons.datacollect.DataManagerTest;
import cn.jiguang.commons.exceptionstats.ExceptionStatsTest;
import cn.jiguang.commons.userconfig.ConfigManagerTest;
import cn.jiguang.commons.util.BatteryUtilsTest;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/** The cn.jiguang.commons.device copies of the scheduler, the stats, the SDK state, the user switches and the cache, from their public calls. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCopiesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The holder keeps the first test's context; each test sets up its own.
        ReflectionHelpers.setStaticField(AppContextHolder.class, "appContext", null);
        AppContextHolder.init(app);
    }

    @Test
    public void schedulerTickRunsTheTopics() throws Exception {
        // A battery level of 33 and a foreground state prepare topic 1200, whose report must carry
        // level 33.
        BatteryUtilsTest.batteryAt(app, 33);
        Bundle state = new Bundle();
        state.putBoolean("isForeground", true);
        cn.jiguang.commons.datacollect.SDKStateManager.getInstance().updateConfig(state);
        ConfigManagerTest.use(new JSONArray().put(new JSONObject().put("ci", 1200)));
        JCoreManager.clearEvents();

        DataCollectionScheduler.getInstance().start();
        String report = null;
        // Each pass idles the main looper, then scans the recorded events for a value that names
        // JBattery, for about five seconds at most.
        for (int i = 0; i < 100 && report == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (JCoreManager.Event event : JCoreManager.events()) {
                if (event.value != null && event.value.contains("\"JBattery\"")) {
                    report = event.value;
                }
            }
            Thread.sleep(50);
        }
        // The scheduler is stopped before the assertion, so it does not keep ticking into later
        // tests.
        DataCollectionScheduler.getInstance().stop();
        assertTrue(String.valueOf(report), report != null && report.contains("\"level\":33"));
    }

    @Test
    public void statsReporterReportsItsCountsOnce() throws Exception {
        ConfigManagerTest.use(new JSONArray().put(new JSONObject().put("ci", 3101)));
        StatsReporter stats = StatsReporter.getInstance();
        // refreshSwitch reads the config just installed, where id 3101 is present.
        stats.refreshSwitch();
        stats.recordCrash(3000);
        stats.recordCrash(3000);
        // Two crashes with code 3000 count 2 under exception type 9.
        assertTrue(DataManagerTest.savedStat("9", "3000", 2));
        String report = ExceptionStatsTest.reportNow(stats::reportIfNeeded);
        // The report joins a code and its count with an underscore, as in 3000_2.
        assertTrue(String.valueOf(report), report != null && report.contains("3000_2"));

        stats.recordInfo(4000);
        assertTrue(DataManagerTest.savedStat("4", "4000", 1));
        report = ExceptionStatsTest.reportNow(stats::reportIfNeeded);
        // The second report holds 4000_1 but no 3000, so a report clears the counts it has already
        // sent.
        assertTrue(String.valueOf(report), report != null && report.contains("4000_1") && !report.contains("3000"));
    }

    @Test
    public void sdkStateStoresAValidUidAndRefusesZero() throws Exception {
        Bundle state = new Bundle();
        state.putLong("uid", 7L);
        // A uid of 7 is stored and counted as 4/3098.
        SdkStateManager.getInstance().updateConfig(state);
        assertEquals(7L, PrefsStore.getInstance().getLong("uid", 0L));
        assertTrue(DataManagerTest.savedStat("4", "3098", 1));

        state.putLong("uid", 0L);
        // A uid of 0 leaves 7 stored and is counted as 4/3099.
        SdkStateManager.getInstance().updateConfig(state);
        assertEquals(7L, PrefsStore.getInstance().getLong("uid", 0L));
        assertTrue(DataManagerTest.savedStat("4", "3099", 1));

        JCoreManager.clearEvents();
        Bundle data = new Bundle();
        data.putString("k", "v");
        // The bundle's keys reach the host event unchanged.
        SdkStateManager.sendActionBundle(data, "act");
        assertEquals("v", JCoreManager.events().get(0).bundle.getString("k"));
    }

    @Test
    public void userSwitchDisableDataTurnsAnIdOff() {
        UserConfigManager switches = UserConfigManager.getInstance();
        assertTrue(switches.isEnabled(1104));
        Bundle bundle = new Bundle();
        bundle.putSerializable("DISABLE_DATA", new ArrayList<>(Arrays.asList(1104)));
        // updateFromBundle reads DISABLE_DATA as a list of ids to switch off.
        switches.updateFromBundle(bundle);
        assertFalse(switches.isEnabled(1104));
    }

    @Test
    public void cacheManagerServesWhatWasPut() {
        CacheManager.getInstance().put(1013, "Model-A");
        assertEquals("Model-A", CacheManager.getInstance().getFromMemory(1013));
    }
}
