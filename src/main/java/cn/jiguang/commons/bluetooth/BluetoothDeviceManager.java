/*
 * Builds Peripheral records from Android Bluetooth devices and keeps them in a map keyed by
 * hardware address. Bonded devices, GATT-connected devices and scan results all pass through
 * createPeripheral. A scan result is either a framework ScanResult or a DiscoveredDevice carrying
 * raw advertising bytes. createPeripheral reads class-of-device bits and asks the shared
 * BluetoothProfileManager for A2DP and headset states. Scan results are counted per address in
 * discoveryCounts and merged into any record already stored under that address. getBleInfo and
 * dumpStatistics read both maps, and clear() empties them and lets the one-time bonded-device load
 * run again.
 */
package cn.jiguang.commons.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import cn.jiguang.commons.bean.BleInfo;
import cn.jiguang.commons.bean.EddystoneData;
import cn.jiguang.commons.bean.Peripheral;
import cn.jiguang.commons.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothDeviceManager {

    /**
     * Keyed by BluetoothDevice address, with one Peripheral per address; later scan sightings are
     * merged into the stored object through PeripheralMerger rather than replacing it.
     */
    private final ConcurrentHashMap<String, Peripheral> peripherals;
    /**
     * Number of times processScanResult has seen each address; bonded or GATT-connected devices
     * that never appear in a scan have no entry here.
     */
    private final ConcurrentHashMap<String, Integer> discoveryCounts;
    /**
     * Set by the first addBondedDevices call and reset only by clear(), so bonded devices are
     * loaded at most once per clear cycle.
     */
    private final AtomicBoolean initialized;
    private final BluetoothProfileManager profileManager;

    public BluetoothDeviceManager(BluetoothProfileManager profileManager) {
        this.peripherals = new ConcurrentHashMap<>();
        this.discoveryCounts = new ConcurrentHashMap<>();
        this.initialized = new AtomicBoolean(false);
        this.profileManager = profileManager;
    }

    /**
     * Returns null for a null device or when any framework call throws, so every caller
     * null-checks the result. A missing name becomes an empty string. Profile states come from
     * profileManager, which reports STATE_DISCONNECTED until its proxies have connected.
     */
    private Peripheral createPeripheral(BluetoothDevice device) {
        if (device == null) {
            return null;
        }

        try {
            Peripheral peripheral = new Peripheral();

            peripheral.setAddress(device.getAddress());
            peripheral.setName(device.getName() != null ? device.getName() : "");
            peripheral.setBondState(device.getBondState());

            BluetoothClass btClass = device.getBluetoothClass();
            if (btClass != null) {
                peripheral.setDeviceClass(btClass.getDeviceClass());
                // Only runs when a class is available; without one the peripheral keeps its
                // default type and device class.
                DeviceTypeProcessor.setDeviceType(peripheral, device, btClass);
            }

            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    if (uuid != null) {
                        peripheral.addUuid(uuid.toString());
                    }
                }
            }

            EddystoneData eddystoneData = new EddystoneData();

            int a2dpState = profileManager.getA2dpConnectionState(device);
            if (a2dpState == BluetoothProfile.STATE_CONNECTED) {
                eddystoneData.setConnectable(1);
                // A profile sets the type only if nothing set it yet (0); A2DP is checked first,
                // so a device connected on both A2DP and headset ends with 8.
                if (peripheral.getType() == 0) {
                    peripheral.setType(8);
                }
            }

            int headsetState = profileManager.getHeadsetConnectionState(device);
            if (headsetState == BluetoothProfile.STATE_CONNECTED) {
                eddystoneData.setConnectable(1);
                if (peripheral.getType() == 0) {
                    peripheral.setType(1);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                eddystoneData.setAdvFlags(device.getAlias() != null ? 1 : 0);
            }

            // Map class-of-device service bits and connected profiles to numeric codes
            List<Integer> manufacturerIds = new ArrayList<>();
            // Codes 1 to 9 follow the order of the service checks below. For example, a class with
            // AUDIO and RENDER bits yields [1, 8], and if the device is also A2DP-connected the
            // list becomes [1, 8, 11].
            if (btClass != null) {
                if (btClass.hasService(BluetoothClass.Service.AUDIO)) {
                    manufacturerIds.add(1);
                }
                if (btClass.hasService(BluetoothClass.Service.TELEPHONY)) {
                    manufacturerIds.add(2);
                }
                if (btClass.hasService(BluetoothClass.Service.NETWORKING)) {
                    manufacturerIds.add(3);
                }
                if (btClass.hasService(BluetoothClass.Service.OBJECT_TRANSFER)) {
                    manufacturerIds.add(4);
                }
                if (btClass.hasService(BluetoothClass.Service.CAPTURE)) {
                    manufacturerIds.add(5);
                }
                if (btClass.hasService(BluetoothClass.Service.POSITIONING)) {
                    manufacturerIds.add(6);
                }
                if (btClass.hasService(BluetoothClass.Service.LIMITED_DISCOVERABILITY)) {
                    manufacturerIds.add(7);
                }
                if (btClass.hasService(BluetoothClass.Service.RENDER)) {
                    manufacturerIds.add(8);
                }
                if (btClass.hasService(BluetoothClass.Service.INFORMATION)) {
                    manufacturerIds.add(9);
                }
            }
            if (a2dpState == BluetoothProfile.STATE_CONNECTED) {
                manufacturerIds.add(11);
            }
            if (headsetState == BluetoothProfile.STATE_CONNECTED) {
                manufacturerIds.add(12);
            }

            eddystoneData.setManufacturerIds(manufacturerIds);
            peripheral.setEddystoneData(eddystoneData);

            return peripheral;

        } catch (Exception e) {
            Logger.warn("BluetoothDeviceManager", "create peripheral failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Starts from createPeripheral and adds scan-only data: RSSI always, advertisement fields only
     * when a scan record is present. A null result or a null device gives null.
     */
    private Peripheral createPeripheralFromScanResult(ScanResult result) {
        if (result == null || result.getDevice() == null) {
            return null;
        }

        try {
            Peripheral peripheral = createPeripheral(result.getDevice());
            if (peripheral != null) {
                peripheral.setRssi(result.getRssi());

                if (result.getScanRecord() != null) {
                    EddystoneData eddystoneData = peripheral.getEddystoneData();
                    if (eddystoneData == null) {
                        eddystoneData = new EddystoneData();
                        peripheral.setEddystoneData(eddystoneData);
                    }

                    // Overwrites any advFlags value createPeripheral set, so with a scan record
                    // the advertised flags are what remain.
                    eddystoneData.setAdvFlags(result.getScanRecord().getAdvertiseFlags());
                    eddystoneData.setName(result.getScanRecord().getDeviceName() != null
                            ? result.getScanRecord().getDeviceName() : "");
                    eddystoneData.setTxPowerLevel(result.getScanRecord().getTxPowerLevel());

                    // PHY values and the result's own TX power exist only from API 26; the
                    // TX_POWER_NOT_PRESENT sentinel is skipped so an absent value is never stored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        eddystoneData.setPrimaryPhy(result.getPrimaryPhy());
                        eddystoneData.setSecondaryPhy(result.getSecondaryPhy());
                        if (result.getTxPower() != ScanResult.TX_POWER_NOT_PRESENT) {
                            eddystoneData.setTxPower(result.getTxPower());
                        }
                    }

                    // Runs after the generic advertisement fields are filled in.
                    IBeaconParser.parseIBeacon(result, peripheral);
                }
            }
            return peripheral;

        } catch (Exception e) {
            Logger.warn("BluetoothDeviceManager", "create peripheral from scan result failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Handles the DiscoveredDevice form, whose scanRecord is raw advertising bytes; only RSSI and
     * a local name are taken from it.
     */
    private Peripheral createPeripheralFromLegacyResult(DiscoveredDevice result) {
        if (result == null || result.device == null) {
            return null;
        }

        try {
            Peripheral peripheral = createPeripheral(result.device);
            if (peripheral != null) {
                peripheral.setRssi(result.rssi);

                // Walk the advertising data structures looking for a shortened (0x08) or complete (0x09) local name
                if (result.scanRecord != null && result.scanRecord.length > 2) {
                    // Each AD structure is [length][type][length-1 data bytes]. Example: bytes 05
                    // 09 'A' 'B' 'C' 'D' at i = 0 give length 5 and type 0x09, so "ABCD" is copied
                    // from index 2. Any other structure is skipped with i += length + 1, and a
                    // zero length ends the walk.
                    for (int i = 0; i < result.scanRecord.length - 2; ) {
                        int length = result.scanRecord[i] & 0xFF;
                        if (length == 0) {
                            break;
                        }
                        int type = result.scanRecord[i + 1] & 0xFF;
                        if (type == 0x09 || type == 0x08) {
                            // The structure's last byte is at i + length, so i + length + 1 must
                            // not exceed the array length; a truncated name structure is skipped
                            // instead of throwing.
                            if (length > 1 && i + length + 1 <= result.scanRecord.length) {
                                byte[] name = new byte[length - 1];
                                System.arraycopy(result.scanRecord, i + 2, name, 0, length - 1);
                                // Decoded with the platform default charset; if the result is
                                // empty the name from createPeripheral stays and the walk goes on.
                                String deviceName = new String(name);
                                if (!TextUtils.isEmpty(deviceName)) {
                                    peripheral.setName(deviceName);
                                    break;
                                }
                            }
                        }
                        i += length + 1;
                    }
                }
            }
            return peripheral;

        } catch (Exception e) {
            Logger.warn("BluetoothDeviceManager", "create peripheral from legacy result failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Resetting initialized is what lets addBondedDevices run again.
     */
    public void clear() {
        peripherals.clear();
        discoveryCounts.clear();
        initialized.set(false);
    }

    public void addBondedDevices(BluetoothAdapter btAdapter) {
        // compareAndSet lets only the first call after construction or clear() proceed, even
        // across threads; later calls return at once.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        if (btAdapter == null) {
            return;
        }

        Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
        if (bondedDevices == null) {
            return;
        }

        Logger.info("BluetoothDeviceManager", "processing " + bondedDevices.size() + " bonded devices");
        for (BluetoothDevice device : bondedDevices) {
            if (device != null) {
                try {
                    Peripheral peripheral = createPeripheral(device);
                    if (peripheral != null) {
                        // Uses put, so a bonded record replaces any entry already stored for the
                        // same address.
                        peripherals.put(device.getAddress(), peripheral);
                        Logger.info("BluetoothDeviceManager", "added bonded device: " + device.getName() + ", type: " + peripheral.getType());
                    }
                } catch (Exception e) {
                    Logger.warn("BluetoothDeviceManager", "process bonded device failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Adds the devices connected over GATT that are not stored yet.
     */
    public void collectConnected(BluetoothManager bluetoothManager) {
        try {
            for (BluetoothDevice device : bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)) {
                Peripheral peripheral = createPeripheral(device);
                if (peripheral != null) {
                    // putIfAbsent leaves a record built earlier from bonding or scans untouched.
                    // An exception anywhere, for example from a null manager, stops the remaining
                    // devices.
                    peripherals.putIfAbsent(device.getAddress(), peripheral);
                }
            }
        } catch (Exception e) {
            Logger.warn("BluetoothDeviceManager", "collect connected devices failed: " + e.getMessage());
        }
    }

    /**
     * Dispatches on the runtime type: ScanResult or DiscoveredDevice, anything else is logged and
     * dropped. synchronized makes the count update and the find-or-insert step atomic only against
     * other calls of this method. addBondedDevices and collectConnected write the map without this
     * lock.
     */
    public synchronized void processScanResult(Object result) {
        if (result == null) return;

        try {
            Peripheral peripheral;

            if (result instanceof ScanResult) {
                peripheral = createPeripheralFromScanResult((ScanResult) result);
            } else if (result instanceof DiscoveredDevice) {
                peripheral = createPeripheralFromLegacyResult((DiscoveredDevice) result);
            } else {
                Logger.warn("BluetoothDeviceManager", "unknown result type: " + result.getClass().getName());
                return;
            }

            if (peripheral == null || peripheral.getAddress() == null) {
                return;
            }

            String address = peripheral.getAddress();

            Integer previousCount = discoveryCounts.get(address);
            // The first sighting stores 1; an address already counted at 2 goes to 3.
            int currentCount = previousCount == null ? 1 : previousCount + 1;
            discoveryCounts.put(address, currentCount);

            Peripheral existingPeripheral = peripherals.get(address);
            if (existingPeripheral != null) {
                // The stored object stays in the map, and the newly built one is dropped after
                // merging.
                PeripheralMerger.merge(existingPeripheral, peripheral);
                Logger.info("BluetoothDeviceManager", String.format("merged device info: %s, type=%d, discoveries=%d", 
                    address, existingPeripheral.getType(), currentCount));
            } else {
                peripherals.put(address, peripheral);
                Logger.info("BluetoothDeviceManager", String.format("added new device: %s, type=%d", address, peripheral.getType()));
            }

        } catch (Exception e) {
            Logger.warn("BluetoothDeviceManager", "process result failed: " + e.getMessage());
        }
    }

    /**
     * Adapter fields are filled only for a non-null adapter, with empty strings for a null name or
     * address. Peripherals are always read from the map through ConcurrentHashMap's weakly
     * consistent iteration, so concurrent updates may or may not appear.
     */
    public BleInfo getBleInfo(BluetoothAdapter btAdapter) {
        BleInfo bleInfo = new BleInfo();

        if (btAdapter != null) {
            bleInfo.setName(btAdapter.getName() != null ? btAdapter.getName() : "");
            bleInfo.setAddress(btAdapter.getAddress() != null ? btAdapter.getAddress() : "");
            bleInfo.setScanMode(btAdapter.getScanMode());
            bleInfo.setState(btAdapter.getState());
        }

        for (Peripheral peripheral : peripherals.values()) {
            bleInfo.addPeripheral(peripheral);
        }

        return bleInfo;
    }

    /**
     * Type counts cover every stored peripheral, while discovery counts cover only addresses seen
     * in scans. Example: counts of 3 and 1 give an average of (3 + 1) / 2 = 2.00. With no scans
     * the average stays 0.00 and no division happens.
     */
    public String dumpStatistics() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nDevice Statistics:\n");

        int totalDevices = peripherals.size();
        sb.append(String.format("Total unique devices: %d\n", totalDevices));

        Map<Integer, Integer> typeCount = new ConcurrentHashMap<>();
        for (Peripheral p : peripherals.values()) {
            int type = p.getType();
            Integer count = typeCount.get(type);
            typeCount.put(type, count == null ? 1 : count + 1);
        }

        sb.append("\nDevice types:\n");
        for (Map.Entry<Integer, Integer> entry : typeCount.entrySet()) {
            sb.append(String.format("  Type %d: %d devices\n", entry.getKey(), entry.getValue()));
        }

        sb.append("\nDiscovery counts:\n");
        for (Map.Entry<String, Integer> entry : discoveryCounts.entrySet()) {
            sb.append(String.format("  %s: found %d times\n", entry.getKey(), entry.getValue()));
        }

        double avgDiscoveries = 0;
        if (!discoveryCounts.isEmpty()) {
            int totalDiscoveries = 0;
            for (Integer count : discoveryCounts.values()) {
                totalDiscoveries += count;
            }
            avgDiscoveries = (double) totalDiscoveries / discoveryCounts.size();
        }
        sb.append(String.format("\nAverage discoveries per device: %.2f\n", avgDiscoveries));

        return sb.toString();
    }
}
