/*
 * Holds the A2DP and headset profile proxies that the Bluetooth framework delivers asynchronously,
 * and answers connection-state queries for a device. requestProfileProxies must be called first.
 * Until serviceListener receives each proxy, and again after a disconnect or closeProfileProxies,
 * the getters report STATE_DISCONNECTED. The proxies sit in AtomicReferences because listener
 * callbacks and callers may run on different threads.
 */
package cn.jiguang.commons.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import cn.jiguang.commons.log.Logger;

import java.util.concurrent.atomic.AtomicReference;

public class BluetoothProfileManager {
    private final AtomicReference<BluetoothA2dp> a2dpProxy = new AtomicReference<>();
    private final AtomicReference<BluetoothHeadset> headsetProxy = new AtomicReference<>();

    /**
     * Routes each proxy into its own slot and ignores other profile values. A disconnect clears
     * the slot, so later queries fall back to STATE_DISCONNECTED instead of using a stale proxy.
     */
    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                headsetProxy.set((BluetoothHeadset) proxy);
                Logger.info("BluetoothProfileManager", "headset profile connected");
            } else if (profile == BluetoothProfile.A2DP) {
                a2dpProxy.set((BluetoothA2dp) proxy);
                Logger.info("BluetoothProfileManager", "A2DP profile connected");
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                headsetProxy.set(null);
                Logger.info("BluetoothProfileManager", "headset profile disconnected");
            } else if (profile == BluetoothProfile.A2DP) {
                a2dpProxy.set(null);
                Logger.info("BluetoothProfileManager", "A2DP profile disconnected");
            }
        }
    };

    /**
     * Returns without waiting; the proxies arrive later through serviceListener, so queries made
     * right after this call can still report disconnected. A null context or adapter requests
     * nothing.
     */
    public void requestProfileProxies(Context context, BluetoothAdapter btAdapter) {
        if (btAdapter == null || context == null) {
            return;
        }

        btAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.A2DP);
        btAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
        Logger.info("BluetoothProfileManager", "profile proxies requested");
    }

    /**
     * The proxy is read once into a local, so a concurrent disconnect can't null it between the
     * check and the call. Any failure is logged and reported as STATE_DISCONNECTED.
     */
    public int getA2dpConnectionState(BluetoothDevice device) {
        BluetoothA2dp proxy = a2dpProxy.get();
        if (proxy == null || device == null) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }

        try {
            return proxy.getConnectionState(device);
        } catch (Exception e) {
            Logger.warn("BluetoothProfileManager", "get A2DP state failed: " + e.getMessage());
            return BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    /**
     * Same pattern as the A2DP query, using the headset proxy.
     */
    public int getHeadsetConnectionState(BluetoothDevice device) {
        BluetoothHeadset proxy = headsetProxy.get();
        if (proxy == null || device == null) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }

        try {
            return proxy.getConnectionState(device);
        } catch (Exception e) {
            Logger.warn("BluetoothProfileManager", "get headset state failed: " + e.getMessage());
            return BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    /**
     * getAndSet(null) removes each proxy before closing it, so each is closed at most once and
     * later queries see null. With a null adapter nothing is closed and the stored proxies are
     * kept.
     */
    public void closeProfileProxies(BluetoothAdapter btAdapter) {
        if (btAdapter == null) {
            return;
        }

        BluetoothA2dp a2dp = a2dpProxy.getAndSet(null);
        if (a2dp != null) {
            try {
                btAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
            } catch (Exception e) {
                Logger.warn("BluetoothProfileManager", "close A2DP proxy failed: " + e.getMessage());
            }
        }

        BluetoothHeadset headset = headsetProxy.getAndSet(null);
        if (headset != null) {
            try {
                btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            } catch (Exception e) {
                Logger.warn("BluetoothProfileManager", "close headset proxy failed: " + e.getMessage());
            }
        }

        Logger.info("BluetoothProfileManager", "profile proxies closed");
    }
}
