/*
 * Robolectric tests run Bluetooth scans against a shadowed adapter and check what reaches the
 * shared callback. setUp has to run first in each test, since it registers the application and
 * sets the adapter's state. The callback stores the result JSON or an "error: " message in
 * outcome, and each test reads that after the scan thread has ended. Scans run on their own thread
 * through scanning, so the test thread can feed LE results or stop the scan while that scan is
 * running.
 */
package cn.jiguang.commons.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import cn.jiguang.commons.bean.BleInfo;
import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.util.BluetoothUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScanTest {

    /**
     * The scan thread writes this and the test thread reads it, so it is an AtomicReference. Only
     * the last result or error is kept.
     */
    private final AtomicReference<String> outcome = new AtomicReference<>();
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onResult(BleInfo bleInfo) {
            try {
                // If toJson throws, "json failed" is stored, and the test's later JSONObject parse
                // of it fails.
                outcome.set(bleInfo.toJson().toString());
            } catch (Exception e) {
                outcome.set("json failed");
            }
        }

        @Override
        public void onError(String message) {
            outcome.set("error: " + message);
        }
    };

    /**
     * Registers the app with AppContextHolder, declares the BLE feature and sets the enabled
     * state. It returns the adapter whose shadow the tests then program.
     */
    private BluetoothAdapter setUp(boolean enabled) {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(enabled);
        return adapter;
    }

    /** Starts a scan on its own thread and returns once its BLE scan is listening. */
    private Thread scanning(BluetoothAdapter adapter) throws InterruptedException {
        Thread scan = new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothUtils.getInstance().startScan(callback);
            }
        });
        scan.start();
        // Polls every 50 ms, at most 100 times (about 5 s), until the shadow LE scanner has a
        // registered callback. If none appears it returns anyway, and the test fails later on its
        // outcome.
        for (int i = 0; i < 100 && Shadows.shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(); i++) {
            Thread.sleep(50);
        }
        return scan;
    }

    @Test
    public void bondedDevicesAndAnIBeaconScanEndUpInTheBleInfo() throws Exception {
        BluetoothAdapter adapter = setUp(true);
        // Both permissions are granted here, and bluetoothOffOrNoPermissionGivesTheError shows the
        // error path without them.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01");
        Shadows.shadowOf(headset).setName("headset");
        Shadows.shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                headset, ShadowBluetoothDevice.newInstance("00:00:00:00:00:02"))));
        byte[] advert = new byte[30];
        System.arraycopy(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}, 0, advert, 0, 9);
        advert[25] = 0x01;  // major 0x0102
        advert[26] = 0x02;
        advert[28] = 0x07;  // minor 7
        advert[29] = (byte) 0xC5;  // measured power -59
        // The beacon is reported with RSSI -60 and timestamp 0.
        final ScanResult beacon = new ScanResult(ShadowBluetoothDevice.newInstance("00:00:00:00:00:03"),
                ScanRecord.parseFromBytes(advert), -60, 0L);

        Thread scan = scanning(adapter);
        // Hands the beacon to each LE callback that the scan registered, as the system would on
        // finding an advert.
        for (android.bluetooth.le.ScanCallback le : Shadows.shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            le.onScanResult(0, beacon);
        }
        // The scan runs for about 30 s, so a 40 s join leaves a margin. If the scan has not ended
        // by then, outcome may still be null and the parse below fails.
        scan.join(40000L);

        JSONArray peripherals = new JSONObject(outcome.get()).getJSONArray("pls");
        // Two bonded devices plus one scanned device.
        assertEquals(3, peripherals.length());
        String all = peripherals.toString();
        assertTrue(all, all.contains("\"name\":\"headset\"") && all.contains("00:00:00:00:00:02"));
        for (int i = 0; i < peripherals.length(); i++) {
            JSONObject peripheral = peripherals.getJSONObject(i);
            if ("00:00:00:00:00:03".equals(peripheral.getString("address"))) {
                // 258 is 0x0102, taken from advert bytes 25 and 26 with the high byte first.
                assertEquals(258, peripheral.getJSONObject("iBe").getInt("major"));
                assertEquals(7, peripheral.getJSONObject("iBe").getInt("minor"));
            }
        }
    }

    @Test
    public void eachScanRequestsTheProfilesAgain() throws Exception {
        BluetoothAdapter adapter = setUp(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:00:00:00:00:04");
        Shadows.shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headset)));
        // Each round installs a new headset proxy with the device connected and clears outcome, so
        // a result from the first round cannot satisfy the second.
        for (int scan = 0; scan < 2; scan++) {
            BluetoothHeadset proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
            Shadows.shadowOf(proxy).addConnectedDevice(headset);
            Shadows.shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, proxy);
            outcome.set(null);
            Thread thread = scanning(adapter);
            // Ends the scan at once instead of after its 30 seconds.
            ((BluetoothScanner) ReflectionHelpers.getField(BluetoothUtils.getInstance(), "scanner")).stop(adapter);
            // Stopping the scanner lets the thread end well within 10 s.
            thread.join(10000L);
            // String.valueOf turns a missing result into "null", so the assertion fails with that
            // message rather than throwing.
            assertTrue(outcome.get(), String.valueOf(outcome.get()).contains("\"type\":1"));
        }
    }

    @Test
    public void aLegacyRecordWithALongLengthByteEndsTheNameWalk() throws Exception {
        BluetoothAdapter adapter = setUp(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The device manager is built directly, so processScanResult runs without a scan or
        // callback.
        final BluetoothDeviceManager devices = new BluetoothDeviceManager(new BluetoothProfileManager());
        Thread walk = new Thread(new Runnable() {
            @Override
            public void run() {
                devices.processScanResult(new DiscoveredDevice(ShadowBluetoothDevice.newInstance("00:00:00:00:00:05"), -50,
                        new byte[]{(byte) 0xFF, 0x09, 0x41, 0x42}));
            }
        });
        // As a daemon, a walk that never ends cannot keep the JVM alive after the test fails.
        walk.setDaemon(true);
        walk.start();
        walk.join(10000L);
        // The thread ended within 10 s, so the walk over the record stopped instead of looping.
        assertFalse(walk.isAlive());
        // The device is still recorded even though its record is malformed.
        assertTrue(devices.getBleInfo(adapter).toJson().toString().contains("00:00:00:00:00:05"));
    }

    @Test
    public void bluetoothOffOrNoPermissionGivesTheError() {
        // Here the adapter is off and no permissions are granted.
        BluetoothAdapter adapter = setUp(false);
        cn.jiguang.commons.device.BluetoothScanner.getInstance().startScan(callback, true);
        // The error is expected on the calling thread before startScan returns, so the assertion
        // reads it without waiting.
        assertEquals("error: prerequisites check failed", outcome.get());

        // Turning the adapter on alone still gives the prerequisites error through BluetoothUtils,
        // because the permissions are still missing.
        Shadows.shadowOf(adapter).setEnabled(true);
        BluetoothUtils.getInstance().startScan(callback);
        assertEquals("error: prerequisites check failed", outcome.get());
        // Cleared so the next assertion sees only the next call's outcome.
        outcome.set(null);
        cn.jiguang.commons.device.BluetoothScanner.getInstance().startScan(callback, true);
        // In this same state, the device-package scanner reports a different message, so the two
        // entry points do not check the same conditions.
        assertEquals("error: all bluetooth sources disabled", outcome.get());
    }
}
