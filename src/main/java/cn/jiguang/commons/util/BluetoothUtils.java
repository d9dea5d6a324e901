/*
 * Runs one Bluetooth scan per startScan call through a lazily created singleton and reports a
 * BleInfo or an error message to a ScanCallback on the calling thread. startScan checks BLE
 * support, adapter state and permissions. It then requests profile proxies, seeds the
 * BluetoothDeviceManager with bonded devices, runs the BluetoothScanner, feeds its results to the
 * same collector and asks the collector for the BleInfo. The profile manager, collector and
 * scanner are created once and reused. After every scan that passes the prerequisite check,
 * cleanupResources stops the scanner and closes the proxies.
 */
package cn.jiguang.commons.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.jiguang.commons.device.PermissionUtils;
import cn.jiguang.commons.bean.BleInfo;
import cn.jiguang.commons.bluetooth.BluetoothDeviceManager;
import cn.jiguang.commons.bluetooth.BluetoothProfileManager;
import cn.jiguang.commons.bluetooth.BluetoothScanner;
import cn.jiguang.commons.bluetooth.ScanCallback;
import cn.jiguang.commons.log.Logger;

public class BluetoothUtils {

    private static final String TAG = "BluetoothUtils";

    private final BluetoothManager bluetoothManager;
    private final BluetoothProfileManager profileManager;
    /**
     * Built around profileManager, so it works with the proxies requested in initProfiles; it is
     * cleared at the start of each scan.
     */
    private final BluetoothDeviceManager resultCollector;
    private final BluetoothScanner scanner;

    /**
     * True only between a successful proxy request and the next cleanup; volatile, so a value
     * written during one call is seen by a later call on another thread.
     */
    private volatile boolean profilesInitialized = false;

    /**
     * Runs once, on the first getInstance call. The context is read only here, so on API 23 (M)
     * and above a null context leaves bluetoothManager null for the life of the instance, and
     * getAdapter then returns null. Below M the manager is not used and getAdapter falls back to
     * the default adapter.
     */
    private BluetoothUtils() {
        Context context = ContextHolder.getContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothManager = context != null ? (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        } else {
            bluetoothManager = null;
        }

        profileManager = new BluetoothProfileManager();
        resultCollector = new BluetoothDeviceManager(profileManager);
        scanner = new BluetoothScanner();
    }

    public static BluetoothUtils getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The JVM initialises this class, and with it the instance, once on first access, with no
     * explicit locking.
     */
    private abstract static class InstanceHolder {
        private static final BluetoothUtils instance = new BluetoothUtils();
    }

    /**
     * The flag is set only after requestProfileProxies returns without throwing and with both
     * adapter and context present. Any failure is logged and leaves the flag false, so the next
     * scan tries again, while the current scan goes on.
     */
    private void initProfiles(BluetoothAdapter adapter) {
        if (profilesInitialized) {
            return;
        }

        try {
            Context context = ContextHolder.getContext();
            if (adapter != null && context != null) {
                profileManager.requestProfileProxies(context, adapter);
                profilesInitialized = true;
                Logger.info(TAG, "profile manager initialized");
            }
        } catch (SecurityException e) {
            Logger.warn(TAG, "init profile failed:perm:" + e.getMessage());
        } catch (Exception e) {
            Logger.warn(TAG, "init profile failed:" + e.getMessage());
        }
    }

    /**
     * Checks run in this order and stop at the first failure: BLE feature, adapter present,
     * adapter enabled, permissions. Only the log names the reason; startScan passes one generic
     * message to the callback.
     */
    private boolean checkPrerequisites() {
        if (!isBleSupported()) {
            Logger.warn(TAG, "device does not support BLE");
            return false;
        }

        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            Logger.warn(TAG, "bluetooth adapter is null");
            return false;
        }

        if (!adapter.isEnabled()) {
            Logger.warn(TAG, "bluetooth is not enabled");
            return false;
        }

        if (!PermissionUtils.hasBluetoothPermissions()) {
            Logger.warn(TAG, "bluetooth permissions not granted");
            return false;
        }

        return true;
    }

    private boolean isBleSupported() {
        Context context = ContextHolder.getContext();
        if (context == null) return false;

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private BluetoothAdapter getAdapter() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        } else {
            return BluetoothAdapter.getDefaultAdapter();
        }
    }

    private void cleanupResources() {
        try {
            BluetoothAdapter adapter = getAdapter();
            if (adapter != null) {
                scanner.stop(adapter);
                profileManager.closeProfileProxies(adapter);
                // The closed proxies are requested again by the next scan.
                profilesInitialized = false;
            }
            Logger.info(TAG, "all resources cleaned up");
        } catch (Exception e) {
            Logger.warn(TAG, "cleanup failed: " + e.getMessage());
        }
    }

    public void startScan(ScanCallback callback) {
        Logger.info(TAG, "============= START BLUETOOTH SCAN =============");

        // This return happens before the try block, so cleanupResources does not run. Every later
        // return, including the adapter-null and start-failure paths, goes through the finally
        // block.
        if (!checkPrerequisites()) {
            Logger.info(TAG, "prerequisites check failed");
            if (callback != null) {
                callback.onError("prerequisites check failed");
            }
            return;
        }

        try {
            BluetoothAdapter adapter = getAdapter();
            if (adapter == null) {
                Logger.warn(TAG, "bluetooth adapter is null");
                if (callback != null) {
                    callback.onError("bluetooth adapter is null");
                }
                return;
            }

            initProfiles(adapter);
            // Clearing before the bonded devices are added keeps entries from a previous scan out
            // of this one.
            resultCollector.clear();
            resultCollector.addBondedDevices(adapter);

            if (!scanner.start(adapter, 30000L, true, true)) {
                Logger.warn(TAG, "start scan failed");
                if (callback != null) {
                    callback.onError("start scan failed");
                }
                return;
            }

            // A false return is only logged; the code still reads scanner.getResults() and builds
            // the BleInfo from it.
            boolean completed = scanner.awaitCompletion(30000L);
            if (!completed) {
                Logger.warn(TAG, "scan timeout");
            }

            for (Object result : scanner.getResults()) {
                resultCollector.processScanResult(result);
            }

            BleInfo bleInfo = resultCollector.getBleInfo(adapter);

            String stats = resultCollector.dumpStatistics();
            Logger.info(TAG, stats);

            if (callback != null) {
                callback.onResult(bleInfo);
            }

        } catch (Exception e) {
            // Any exception after the prerequisite check is reported through onError with its
            // message, including one thrown by callback.onResult.
            Logger.warn(TAG, "scan task failed: " + e.getMessage());
            if (callback != null) {
                callback.onError(e.getMessage());
            }

        } finally {
            cleanupResources();
        }
    }
}
