package cn.jiguang.commons.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.commons.datacollect.DataManager;
import cn.jiguang.commons.exceptionstats.ExceptionStats;
import cn.jiguang.commons.log.Logger;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * WiFi 相关工具类
 */
public final class WifiUtils {

    /**
     * This is cached after the first lookup without locking. Concurrent first calls may each look
     * it up, and the last write is kept.
     */
    private static WifiManager wifiManager;

    private static WifiManager getWifiManager() {
        try {
            // The permission check runs on every call, even with a cached manager, and reports
            // 3017 each time it fails.
            if (!PermissionUtils.hasPermissionDefined(Manifest.permission.ACCESS_WIFI_STATE)) {
                Logger.d("WifiUtils", "perm:denied:wifi_state");
                ExceptionStats.getInstance().recordCode9Or15(3017);
                return null;
            }
            if (null == wifiManager) {
                wifiManager = (WifiManager) AppContextHolder.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }
            return wifiManager;
        } catch (Throwable e) {
            Logger.d("WifiUtils", "wifi:err:manager:" + e.getMessage());
            return null;
        }
    }

    private static boolean isWifiEnabled() {
        WifiManager wm = getWifiManager();
        if (wm == null) {
            Logger.d("WifiUtils", "wifi:null:manager");
            return false;
        }
        try {
            return wm.isWifiEnabled();
        } catch (Throwable e) {
            Logger.d("WifiUtils", "wifi:err:state:" + e.getMessage());
            return false;
        }
    }

    public static WifiInfo getConnectionInfo() {
        WifiManager wm = getWifiManager();
        if (wm == null) {
            Logger.d("WifiUtils", "wifi:null:manager");
            return null;
        }
        // Returns null whenever Wi-Fi is not connected, even though the manager exists.
        if (!NetworkUtils.isWifiConnected()) {
            Logger.i("WifiUtils", "wifi:not_connected");
            return null;
        }
        try {
            return wm.getConnectionInfo();
        } catch (Throwable e) {
            Logger.d("WifiUtils", "wifi:err:info:" + e.getMessage());
            return null;
        }
    }

    /**
     * 通过 DataManager 获取 WiFi 信息
     */
    public static WifiInfo getCachedWifiInfo() {
        try {
            // The getters below read this value from DataManager under 1615 and never query
            // WifiManager directly.
            return DataManager.getInstance().getTyped(WifiInfo.class, 1615, false);
        } catch (Throwable e) {
            Logger.d("WifiUtils", "wifi:err:info:" + e.getMessage());
            return null;
        }
    }

    public static String getSsid() {
        WifiInfo info = getCachedWifiInfo();
        if (info == null) return null;
        try {
            return DataUtils.removeInvalidChars(info.getSSID());
        } catch (Throwable e) {
            Logger.d("WifiUtils", "wifi:err:ssid:" + e.getMessage());
            return null;
        }
    }

    public static String getBssid() {
        WifiInfo info = getCachedWifiInfo();
        if (info == null) return null;
        try {
            return info.getBSSID();
        } catch (Throwable e) {
            Logger.d("WifiUtils", "wifi:err:bssid:" + e.getMessage());
            return null;
        }
    }

    public static int getSignalLevel() {
        WifiInfo info = getCachedWifiInfo();
        if (info == null) return -1;
        try {
            // RSSI is bucketed into 5 levels, 0 to 4. A result of -1 means no info or an error.
            return WifiManager.calculateSignalLevel(info.getRssi(), 5);
        } catch (Throwable e) {
            Logger.d("WifiUtils", "wifi:err:signal:" + e.getMessage());
            return -1;
        }
    }

    public static int getNetworkId() {
        WifiInfo info = getCachedWifiInfo();
        if (info == null) return -1;
        try {
            return info.getNetworkId();
        } catch (Throwable e) {
            Logger.d("WifiUtils", "wifi:err:netid:" + e.getMessage());
            return -1;
        }
    }

    private static List<NetworkInterface> getNetworkInterfaces() {
        try {
            // If the interface enumeration is null, Collections.list throws and an empty list
            // comes back.
            return Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (Throwable e) {
            Logger.d("WifiUtils", "net:err:interfaces:" + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 获取 MAC 地址
     */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = getNetworkInterfaces();
            if (interfaces != null && !interfaces.isEmpty()) {
                for (NetworkInterface netIf : interfaces) {
                    // Only the interface named wlan0 (any case) is used. The first match returns,
                    // with null when it has no hardware address.
                    if (!netIf.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }
                    byte[] addrBytes = netIf.getHardwareAddress();
                    if (addrBytes == null) {
                        return null;
                    }
                    StringBuilder addrBuilder = new StringBuilder();
                    for (byte b : addrBytes) {
                        // Each byte becomes two uppercase hex digits and a colon, and the last
                        // colon is removed. For example, 0x0A, 0xFF gives "0A:FF".
                        addrBuilder.append(String.format("%02X:", b));
                    }
                    if (addrBuilder.length() > 0) {
                        addrBuilder.deleteCharAt(addrBuilder.length() - 1);
                    }
                    return addrBuilder.toString();
                }
            }
            return null;
        } catch (Throwable e) {
            Logger.d("WifiUtils", "mac:err:" + e.getMessage());
            return null;
        }
    }

    public static DhcpInfo getDhcpInfo() {
        WifiManager wm = getWifiManager();
        if (wm == null) {
            return null;
        }
        try {
            return wm.getDhcpInfo();
        } catch (Throwable e) {
            Logger.d("WifiUtils", "dhcp:err:" + e.getMessage());
            return null;
        }
    }

    /**
     * 通过 DataManager 获取 DHCP 信息
     */
    public static DhcpInfo getCachedDhcpInfo() {
        // A manager is still required here, so the permission check applies even though the value
        // comes from DataManager.
        if (getWifiManager() == null) {
            return null;
        }
        try {
            return DataManager.getInstance().getTyped(DhcpInfo.class, 1602, false);
        } catch (Throwable e) {
            Logger.d("WifiUtils", "dhcp:err:" + e.getMessage());
            return null;
        }
    }

    public static String intToIpAddress(int ip) {
        StringBuilder ipBuilder = new StringBuilder(15);
        ipBuilder.append(ip & 0xff);
        ipBuilder.append('.');
        ipBuilder.append((ip >> 8) & 0xff);
        ipBuilder.append('.');
        ipBuilder.append((ip >> 16) & 0xff);
        ipBuilder.append('.');
        ipBuilder.append((ip >> 24) & 0xff);
        String result = ipBuilder.toString();
        if (TextUtils.equals(result, "0.0.0.0")) {
            return "";
        } else {
            return result;
        }
    }

    @SuppressLint({"MissingPermission"})
    public static List<WifiConfiguration> getConfiguredNetworks() {
        // API 29+ gets an empty list. Null is reserved for a missing permission or manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Logger.d("WifiUtils", "wifi:cfg:deprecated:api29+");
            return Collections.emptyList();
        }

        if (!PermissionUtils.hasPermissionDefined(Manifest.permission.ACCESS_WIFI_STATE)) {
            Logger.d("WifiUtils", "perm:denied:wifi_state");
            return null;
        }

        if (!PermissionUtils.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.d("WifiUtils", "perm:denied:fine_location");
            return null;
        }

        WifiManager wm = getWifiManager();
        if (wm == null) {
            Logger.d("WifiUtils", "wifi:null:manager");
            return null;
        }
        try {
            return wm.getConfiguredNetworks();
        } catch (Throwable e) {
            Logger.d("WifiUtils", "wifi:err:cfg:" + e.getMessage());
            return null;
        }
    }

    public static List<ScanResult> getScanResults() {
        try {
            WifiManager wm = getWifiManager();
            if (wm == null) {
                Logger.d("WifiUtils", "scan:err:no_manager");
                ExceptionStats.getInstance().recordCode9Or15(3022);
                return null;
            }

            if (!isWifiEnabled()) {
                Logger.d("WifiUtils", "scan:err:wifi_disabled");
                ExceptionStats.getInstance().recordCode9Or15(3023);
                return null;
            }

            // From M on, at least one location permission is needed. From Q on, location services
            // must also be on. The R check only logs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean hasFineLocation = PermissionUtils.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                boolean hasCoarseLocation = PermissionUtils.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

                if (!hasFineLocation && !hasCoarseLocation) {
                    Logger.d("WifiUtils", "perm:denied:location");
                    ExceptionStats.getInstance().recordCode9Or15(3018);
                    return null;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !hasFineLocation) {
                    Logger.d("WifiUtils", "perm:recommend:fine_location");
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    LocationUtils locationUtils = LocationUtils.getInstance();
                    if (!locationUtils.isLocationEnabled()) {
                        Logger.d("WifiUtils", "scan:err:loc_disabled");
                        ExceptionStats.getInstance().recordCode9Or15(3024);
                        return null;
                    }
                }
            }

            List<ScanResult> rawResults = wm.getScanResults();

            if (rawResults == null) {
                Logger.d("WifiUtils", "scan:err:null_results");
                return null;
            }

            // The platform's own empty list is returned unchanged.
            if (rawResults.isEmpty()) {
                Logger.i("WifiUtils", "scan:empty");
                return rawResults;
            }

            // 过滤无效结果，并按 BSSID 去重保留信号最强者
            List<ScanResult> validResults = new ArrayList<>();
            Set<String> uniqueBssid = new HashSet<>();

            // Range and frequency checks apply only to the first accepted sighting of a BSSID. A
            // rejected sighting is not recorded, so a later valid one is checked as new. A
            // duplicate replaces the kept entry when its level is higher, and no checks are
            // applied to it.
            for (ScanResult sr : rawResults) {
                if (sr != null && sr.SSID != null && !TextUtils.isEmpty(sr.SSID)
                        && !sr.SSID.equals("<unknown ssid>")
                        && sr.BSSID != null && !TextUtils.isEmpty(sr.BSSID)) {

                    if (!uniqueBssid.contains(sr.BSSID)) {
                        // Only levels from -100 to 0 dBm are accepted.
                        if (sr.level >= -100 && sr.level <= 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                boolean freqAvailable = sr.frequency > 0;
                                if (freqAvailable) {
                                    validResults.add(sr);
                                    uniqueBssid.add(sr.BSSID);
                                } else {
                                    Logger.i("WifiUtils", "scan:filter:invalid_freq");
                                }
                            } else {
                                validResults.add(sr);
                                uniqueBssid.add(sr.BSSID);
                            }
                        } else {
                            Logger.i("WifiUtils", "scan:filter:invalid_signal");
                        }
                    } else {
                        for (int i = 0; i < validResults.size(); i++) {
                            ScanResult item = validResults.get(i);
                            if (sr.BSSID.equals(item.BSSID)) {
                                if (sr.level > item.level) {
                                    validResults.set(i, sr);
                                }
                                break;
                            }
                        }
                    }
                }
            }

            if (!validResults.isEmpty()) {
                try {
                    // If sorting fails, the filtered list is returned in scan order.
                    Collections.sort(validResults, new ScanResultComparator());
                } catch (Throwable e) {
                    Logger.d("WifiUtils", "scan:err:sort:" + e.getMessage());
                }
            }

            return validResults;
        } catch (Throwable e) {
            Logger.d("WifiUtils", "scan:err:" + e.getMessage());
            // Any other failure reports 3002 and returns null.
            ExceptionStats.getInstance().recordCode9Or15(3002);
            return null;
        }
    }

    /**
     * 获取 IPv6 地址
     */
    public static String getIpv6Addresses() {
        try {
            boolean mobileConnected = NetworkUtils.isMobileConnected();
            boolean wifiConnected = NetworkUtils.isWifiConnected();

            if (!mobileConnected && !wifiConnected) {
                return null;
            }

            // A matching interface's addresses go to v6Cloud whenever mobile is connected and to
            // v6Mouse whenever Wi-Fi is. With both up, the cellular list is returned and can
            // include wlan0 addresses.
            List<String> v6Mouse = new ArrayList<>();
            List<String> v6Cloud = new ArrayList<>();

            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String ifName = intf.getName().toLowerCase();
                // Interface names containing rmnet or ccmni count as cellular, and names
                // containing wlan0 count as Wi-Fi.
                boolean isCellular = ifName.contains("rmnet") || ifName.contains("ccmni");
                boolean isWLAN = ifName.contains("wlan0");

                if ((mobileConnected && isCellular) || (wifiConnected && isWLAN)) {
                    List<InterfaceAddress> addrs = intf.getInterfaceAddresses();
                    List<String> tempList = new ArrayList<>();
                    boolean hasIPv4 = false;

                    for (InterfaceAddress iAddr : addrs) {
                        InetAddress tmpAddr = iAddr.getAddress();
                        if (tmpAddr.isLoopbackAddress()) {
                            continue;
                        }

                        if (tmpAddr instanceof Inet6Address) {
                            tempList.add(tmpAddr.getHostAddress());
                        } else if (tmpAddr instanceof Inet4Address) {
                            hasIPv4 = true;
                        }
                    }

                    // An interface's IPv6 addresses are kept only if it also has an IPv4 address.
                    if (hasIPv4) {
                        if (mobileConnected) {
                            v6Cloud.addAll(tempList);
                        }
                        if (wifiConnected) {
                            v6Mouse.addAll(tempList);
                        }
                    }
                }
            }

            if (mobileConnected && !v6Cloud.isEmpty()) {
                // Only loopback is excluded, so link-local addresses appear too, joined like
                // "fe80::1&2001:db8::5".
                return TextUtils.join("&", v6Cloud);
            } else if (wifiConnected && !v6Mouse.isEmpty()) {
                return TextUtils.join("&", v6Mouse);
            }
        } catch (Throwable e) {
            Logger.d("WifiUtils", "ipv6:err:" + e.getMessage());
        }

        return null;
    }

    public static String getIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address on any interface, in enumeration order.
            // Returns "" when there is none or on any error.
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface networkInterface = enumeration.nextElement();
                Enumeration<InetAddress> enumerationAddress = networkInterface.getInetAddresses();
                while (enumerationAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumerationAddress.nextElement();
                    if (inetAddress.isLoopbackAddress() || !(inetAddress instanceof Inet4Address)) {
                        continue;
                    }
                    return inetAddress.getHostAddress();
                }
            }
            return "";
        } catch (Throwable e) {
            Logger.d("WifiUtils", "ip:err:" + e.getMessage());
            return "";
        }
    }
}
