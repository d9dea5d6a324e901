/*
 * Drives DataManager and DataCollectionController through Robolectric shadows. It covers the
 * device values given for configured item ids, the cache that answers repeat reads, the refusals
 * caused by config rules and user switches, and the location permission that guards the cell list.
 * Config items are built by item() and installed through ConfigManagerTest.use. Refusals are
 * checked afterwards in the exception-stats file through savedStat, which rereads that file until
 * the expected count shows up.
 */
package cn.jiguang.commons.datacollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.device.FileUtils;
import cn.jiguang.commons.device.TelephonyUtils;
import cn.jiguang.commons.location.WifiLocatorTest;
import cn.jiguang.commons.model.BatteryInfo;
import cn.jiguang.commons.schedule.DigestAlgorithms;
import cn.jiguang.commons.userconfig.ConfigManagerTest;
import cn.jiguang.commons.userconfig.UserConfigManager;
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
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    /**
     * The singleton is fetched once per test instance; setUp resets what it depends on, not the
     * manager itself.
     */
    private final DataManager manager = DataManager.getInstance();

    @Before
    public void setUp() {
        // The holder and TelephonyUtils keep the first test's context and manager; each test sets up its own.
        ReflectionHelpers.setStaticField(AppContextHolder.class, "appContext", null);
        ReflectionHelpers.setStaticField(TelephonyUtils.class, "telephonyManager", null);
        AppContextHolder.init(RuntimeEnvironment.getApplication());
    }

    private static JSONObject item(int id) throws Exception {
        // The baseline item sets md, bg and scc to 0, 1 and 0. The rule test below changes one of
        // these per id to cause each refusal.
        return new JSONObject().put("ci", id).put("md", 0).put("bg", 1).put("scc", 0);
    }

    @Test
    public void itemsGiveTheDevicesValuesAndTheSecondCallComesFromTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both grants let item 1504 read the LTE network type set below and report it as 4g.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        BatteryUtilsTest.batteryAt(app, 42);
        // Two scan results give item 1505 its two-entry list.
        WifiLocatorTest.scanFinds(app, ShadowScanResult.newInstance("office", "00:11:22:33:44:55", "", -70, 2412),
                ShadowScanResult.newInstance("home", "00:11:22:33:44:66", "", -40, 5180));
        // Only these four ids are configured; 1100 is not among them, and getData returns null for
        // it below.
        ConfigManagerTest.use(new JSONArray()
                .put(item(1013)).put(item(1504)).put(item(1200)).put(item(1505)));
        ShadowBuild.setModel("Model-A");

        // 1013 gives the device model, 1504 the network generation, 1200 a battery bean read as a
        // typed object and 1505 the Wi-Fi scan list.
        assertEquals("Model-A", manager.getString(1013));
        assertEquals("4g", manager.getString(1504));
        assertEquals(42, manager.getTyped(BatteryInfo.class, 1200, false).level);
        assertEquals(2, manager.getList(1505).size());

        // Changing the model after the first read still gives Model-A, so the second read comes
        // from the cache and not from the device.
        ShadowBuild.setModel("Model-B");
        assertEquals("Model-A", manager.getString(1013));
        assertNull(manager.getData(1100));
    }

    @Test
    public void configRulesAndUserSwitchesRefuseWithTheirStatsCodes() throws Exception {
        // 3101 is listed bare, and each of the other ids changes one field: 1501 gets an md of
        // 60000, 1502 an scc of 1, 1505 a bg of 0 and 1614 an rp of one hour.
        ConfigManagerTest.use(new JSONArray()
                .put(new JSONObject().put("ci", 3101))
                .put(item(1501).put("md", 60000))
                .put(item(1502).put("scc", 1))
                .put(item(1505).put("bg", 0))
                .put(item(1614).put("rp", 3600000L))
                .put(item(1104)));
        Bundle state = new Bundle();
        state.putBoolean("isForeground", false);
        state.putString("regId", "reg-1");
        SDKStateManager.getInstance().updateConfig(state);

        DataCollectionController controller = DataCollectionController.getInstance();
        // 1501 and 1502 each pass once and are refused on the immediate second call.
        assertTrue(controller.shouldCollect(1501));
        assertEquals(false, controller.shouldCollect(1501));
        assertTrue(controller.shouldCollect(1502));
        assertEquals(false, controller.shouldCollect(1502));
        // 1505 is refused while isForeground is false, and 1614 is refused right after the regId
        // is set.
        assertEquals(false, controller.shouldCollect(1505));
        assertEquals(false, controller.shouldCollect(1614));
        assertTrue(controller.shouldCollect(1104));
        // DISABLE_DATA is an ArrayList of ids stored as a Serializable. After it, 1104 is refused
        // by the controller and getData gives null.
        Bundle switches = new Bundle();
        switches.putSerializable("DISABLE_DATA", new ArrayList<>(Arrays.asList(1104)));
        UserConfigManager.getInstance().updateConfig(switches);
        assertEquals(false, controller.shouldCollect(1104));
        assertNull(manager.getData(1104));

        // Each refusal leaves its own count, so the type and code pairs 8/3013, 7/3014, 9/3012,
        // 14/3011 and 18/3008 must each reach one.
        assertTrue(savedStat("8", "3013", 1) && savedStat("7", "3014", 1) && savedStat("9", "3012", 1)
                && savedStat("14", "3011", 1) && savedStat("18", "3008", 1));
    }

    @Test
    public void item1501GivesTheCellListOnlyWithTheLocationPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigManagerTest.use(new JSONArray().put(new JSONObject().put("ci", 3101)).put(item(1501)));
        // With both location permissions denied, the cell list is null and the pair 8/3018 is
        // counted.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(manager.getList(1501));
        assertTrue(savedStat("8", "3018", 1));

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once fine location is granted, one GSM cell and one LTE cell give a list of two.
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Arrays.asList(
                CellInfoGsmBuilder.newBuilder().build(), CellInfoLteBuilder.newBuilder().build()));
        assertEquals(2, manager.getList(1501).size());
    }

    /** Waits up to ten seconds for the stats file to count the code under the exception type that often. */
    public static boolean savedStat(String type, String code, int count) throws Exception {
        // Each pass rereads the file, so a count that is written after the call that caused it is
        // still seen.
        for (int i = 0; i < 100; i++) {
            JSONObject saved = FileUtils.readInternalJson(DigestAlgorithms.CacheConfig.exceptionStatsFile);
            // A missing file reads as an empty array, and the loop keeps waiting instead of
            // failing.
            JSONArray data = saved == null ? new JSONArray() : saved.optJSONArray("data");
            for (int j = 0; j < data.length(); j++) {
                JSONObject entry = data.getJSONObject(j);
                // optInt gives 0 for an absent code, so a missing code fails any count of 1 or
                // more.
                if (type.equals(entry.getString("exception_type")) && entry.getJSONObject("stats").optInt(code) >= count) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}
