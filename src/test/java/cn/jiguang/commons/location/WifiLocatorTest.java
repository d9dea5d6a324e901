/*
 * Checks the wifi list that WifiLocator builds from a scan: strongest network first and marked
 * "strongest", the rest following with their levels. scanFinds is shared with other tests. It
 * grants the location and wifi-state permissions, enables location and wifi, and replaces the scan
 * results with the given networks.
 */
package cn.jiguang.commons.location;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.model.LocationWifiInfo;
import cn.jiguang.commons.userconfig.ConfigManagerTest;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class WifiLocatorTest {

    /** Location and wifi on and permitted, and a wifi scan that finds these networks. */
    public static void scanFinds(Application app, ScanResult... results) {
        // Both permissions are granted before location and wifi are enabled and the scan results
        // are set, so a scan made afterwards sees every precondition in place.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE);
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        Shadows.shadowOf(wifi).setScanResults(Arrays.asList(results));
    }

    @Test
    public void wifiListComesFromTheScanStrongestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        // Two networks: "office" at -70 dBm on 2412 MHz and "home" at -40 dBm on 5180 MHz; -40 is
        // the stronger signal, so "home" should come first.
        scanFinds(app, ShadowScanResult.newInstance("office", "00:11:22:33:44:55", "", -70, 2412),
                ShadowScanResult.newInstance("home", "00:11:22:33:44:66", "", -40, 5180));
        // Each of the seven config ids gets md 0 and scc 10 and is put in use as if fetched, so
        // collecting the list makes no config request.
        JSONArray config = new JSONArray();
        for (int id : new int[]{1505, 1508, 1601, 1608, 1610, 1611, 1615}) {
            config.put(new JSONObject().put("ci", id).put("md", 0).put("scc", 10));
        }
        ConfigManagerTest.use(config);

        List list = WifiLocator.collectWifiList(true);

        // Both scanned networks are listed: "home" (-40) first with state "strongest", then
        // "office" with level -70.
        assertEquals(2, list.size());
        LocationWifiInfo first = (LocationWifiInfo) list.get(0);
        assertEquals("home", first.ssid);
        assertEquals("strongest", first.state);
        assertEquals(-70, ((LocationWifiInfo) list.get(1)).level);
    }
}
