/*
 * Runs one timed Bluetooth scan cycle and gathers every BLE ScanResult and classic
 * DiscoveredDevice into one shared queue. The caller calls start, which clears the queue, starts
 * the requested scans and schedules stop after durationMillis. It then waits in awaitCompletion
 * until stop counts the latch down or the timeout passes, and reads getResults afterwards. Both
 * stop paths, the scheduled one and the one for a failed start, also unregister the discovery
 * receiver.
 */
package cn.jiguang.commons.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.jiguang.commons.threadpool.ThreadPoolManager;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.util.ContextHolder;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Low-level scanner for one scan cycle: a BLE scan (results are ScanResult) and/or classic
 * discovery (results are DiscoveredDevice), both stopped when the scan time is up.
 */
@SuppressLint("MissingPermission")
public class BluetoothScanner {

    private static final String TAG = "BluetoothScanner";

    /**
     * Holds mixed element types, ScanResult from BLE and DiscoveredDevice from discovery, so
     * readers must check each element's type.
     */
    private final ConcurrentLinkedQueue<Object> results = new ConcurrentLinkedQueue<>();
    /**
     * Starts at count 0, so awaitCompletion returns true at once when no cycle has been started.
     */
    private volatile CountDownLatch done = new CountDownLatch(0);
    private volatile BroadcastReceiver discoveryReceiver;

    private final android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            results.add(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.warn(TAG, "ble scan failed: " + errorCode);
        }
    };

    public boolean start(final BluetoothAdapter adapter, long durationMillis, boolean ble, boolean classic) {
        // Returns false with nothing started when there is no adapter or neither mode is
        // requested.
        if (adapter == null || (!ble && !classic)) {
            return false;
        }
        results.clear();
        boolean started = false;
        try {
            // getBluetoothLeScanner returns null while Bluetooth is off, and the BLE part is then
            // skipped.
            BluetoothLeScanner leScanner = ble ? adapter.getBluetoothLeScanner() : null;
            if (leScanner != null) {
                leScanner.startScan(leCallback);
                started = true;
            }
            Context context = ContextHolder.getContext();
            if (classic && context != null) {
                discoveryReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            // Short.MIN_VALUE is the default when the broadcast has no RSSI extra.
                            // Discovery gives no raw record, so scanRecord is null.
                            results.add(new DiscoveredDevice(device,
                                    intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE), null));
                        }
                    }
                };
                context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                // The |= keeps a BLE start true even if classic discovery fails to start.
                started |= adapter.startDiscovery();
            }
        } catch (Exception e) {
            // An exception after the BLE scan started leaves started true, so the cycle goes on
            // with what is running.
            Logger.warn(TAG, "start scan failed: " + e.getMessage());
        }
        if (!started) {
            // Also unregisters a receiver registered before the failure and counts the current
            // latch down.
            stop(adapter);
            return false;
        }
        // A fresh latch is made only after a successful start. The scheduled stop releases it.
        done = new CountDownLatch(1);
        ThreadPoolManager.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                stop(adapter);
            }
        }, durationMillis, TimeUnit.MILLISECONDS);
        return true;
    }

    public boolean awaitCompletion(long timeoutMillis) throws InterruptedException {
        return done.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public ConcurrentLinkedQueue<Object> getResults() {
        return results;
    }

    /** Stops both scans and ends the wait; safe to call more than once. */
    public void stop(BluetoothAdapter adapter) {
        try {
            BluetoothLeScanner leScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
            if (leScanner != null) {
                leScanner.stopScan(leCallback);
            }
            if (adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            // Read and clear first, so a repeated stop does not unregister the same receiver
            // twice.
            BroadcastReceiver receiver = discoveryReceiver;
            discoveryReceiver = null;
            if (receiver != null && ContextHolder.getContext() != null) {
                ContextHolder.getContext().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            Logger.warn(TAG, "stop scan failed: " + e.getMessage());
        }
        // Outside the try, so waiters are released even when cleanup throws. Counting down a latch
        // already at zero does nothing.
        done.countDown();
    }
}
