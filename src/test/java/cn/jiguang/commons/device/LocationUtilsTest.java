/*
 * Drives the location helper under Robolectric with location off, then with only GPS on. With
 * location off, a request answers at once with an empty result. With only GPS on, two requests
 * made back to back must both receive the simulated GPS reading. That reading must then come back
 * from readSavedLocation and from getLocation. The app context, the fine-location permission and a
 * foreground state are all put in place before any request is made.
 */
package cn.jiguang.commons.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import cn.jiguang.commons.datacollect.SDKStateManager;
import cn.jiguang.commons.model.LocationGpsInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

    @Test
    public void requestedFixReachesEachCallbackAndIsSavedAndLocationOffAnswersWithout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The state bundle marks the SDK as in the foreground and is handed to the SDK state
        // manager before the first request, so every request below runs with that state.
        Bundle state = new Bundle();
        state.putBoolean("isForeground", true);
        SDKStateManager.getInstance().updateConfig(state);
        ShadowLocationManager shadow = Shadows.shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        LocationUtils utils = LocationUtils.getInstance();
        // A copy-on-write list lets the callback add answers on whichever thread delivers them
        // while the test thread polls its size without a lock.
        final List<LocationGpsInfo> answers = new CopyOnWriteArrayList<>();
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocation(LocationGpsInfo data) {
                // A null answer is stored as an empty LocationGpsInfo, so it still counts as one
                // answer and reads latitude 0.0, as asserted below.
                answers.add(data == null ? new LocationGpsInfo() : data);
            }
        };

        // With location switched off, the answer is checked straight after the call with no
        // waiting, so it must arrive synchronously: one answer, latitude 0.0.
        shadow.setLocationEnabled(false);
        utils.requestLocation(true, callback);
        assertEquals(1, answers.size());
        assertEquals(0.0, answers.get(0).latitude, 0.0);
        answers.clear();

        shadow.setLocationEnabled(true);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The network provider is switched off, so only the GPS provider can supply a location.
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        // Two requests are made before any location arrives, and each callback must be answered,
        // which gives the count of 2 checked after the loop.
        utils.requestLocation(true, callback);
        utils.requestLocation(true, callback);
        // Up to 200 rounds of 50 ms, about ten seconds, re-stamping the time each round so the
        // simulated location is current; the loop ends as soon as both answers are in.
        for (int i = 0; i < 200 && answers.size() < 2; i++) {
            fix.setTime(System.currentTimeMillis());
            shadow.simulateLocation(fix);
            Thread.sleep(50);
        }
        assertEquals(2, answers.size());
        for (LocationGpsInfo answer : answers) {
            assertEquals(31.23, answer.latitude, 1e-6);
        }
        // The delivered location is also stored: the saved copy carries longitude 121.47 and
        // getLocation returns latitude 31.23.
        LocationGpsInfo saved = utils.readSavedLocation();
        assertNotNull(saved);
        assertEquals(121.47, saved.longitude, 1e-6);
        assertTrue(utils.getLocation() != null && utils.getLocation().latitude == 31.23);
    }
}
