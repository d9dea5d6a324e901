/*
 * Produces a filtered, strongest-first list of Wi-Fi access points from the results the platform
 * already holds. scanWifi passes these gates in order: Wi-Fi state permission via getWifiManager,
 * Wi-Fi enabled, location permission on API 23 and above, and location services on API 29 and
 * above. It returns null at the first failure and records a numeric code with ExceptionStats for
 * each gate that fails. Otherwise the results go through filterScanResults, which drops unnamed,
 * malformed and out-of-range entries and keeps one entry per BSSID, and then sortByLevel. One
 * WifiManager is cached in a static field and reused.
 */
package cn.jiguang.commons.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.commons.device.PermissionUtils;
import cn.jiguang.commons.exceptionstats.ExceptionStats;
import cn.jiguang.commons.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * WiFi工具类
 * <p>
 * 此类负责WiFi状态检查和扫描功能，并对扫描结果进行过滤、去重和排序。
 */
public abstract class WifiUtils {

    private static final String TAG = "WifiUtils";

    // 最小信号强度（dBm）以过滤弱信号
    private static final int MIN_SIGNAL_STRENGTH = -100;
    // 最大信号强度（dBm）
    private static final int MAX_SIGNAL_STRENGTH = 0;

    // 缓存的WifiManager实例
    private static WifiManager wifiManager;

    /**
     * 安全获取WifiManager实例，处理潜在的异常
     */
    private static WifiManager getWifiManager() {
        // The permission is checked on every call before the cache is used, so the cached manager
        // is not returned while ACCESS_WIFI_STATE is missing. A null context throws inside the try
        // and ends as a null return.
        try {
            if (!PermissionUtils.checkPermission(android.Manifest.permission.ACCESS_WIFI_STATE)) {
                Logger.warn(TAG, "perm:denied:wifi_state");
                ExceptionStats.getInstance().recordCode9Or15(3017);
                return null;
            }
            if (wifiManager == null) {
                Context context = ContextHolder.getContext();
                wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }
            return wifiManager;
        } catch (Exception e) {
            Logger.warn(TAG, "wifi:err:manager:" + e.getMessage());
            return null;
        }
    }

    /**
     * 检查WiFi是否启用
     */
    public static boolean isWifiEnabled() {
        // Any failure, including a missing manager, is reported as disabled.
        WifiManager manager = getWifiManager();
        if (manager == null) {
            Logger.warn(TAG, "wifi:null:manager");
            return false;
        }

        try {
            return manager.isWifiEnabled();
        } catch (Exception e) {
            Logger.warn(TAG, "wifi:err:state:" + e.getMessage());
            return false;
        }
    }

    public static List scanWifi() {
        try {
            WifiManager manager = getWifiManager();
            // When the permission is denied, getWifiManager records 3017 and this step adds 3022,
            // so one failed call leaves two codes.
            if (manager == null) {
                Logger.warn(TAG, "scan:err:no_manager");
                ExceptionStats.getInstance().recordCode9Or15(3022);
                return null;
            }
            if (!isWifiEnabled()) {
                Logger.warn(TAG, "scan:err:wifi_disabled");
                ExceptionStats.getInstance().recordCode9Or15(3023);
                return null;
            }

            int sdkVersion = Build.VERSION.SDK_INT;
            // From API 23 (M) a location permission is required, and from API 29 (Q) location
            // services must also be on. Below API 23 neither is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasLocationPermission()) {
                    ExceptionStats.getInstance().recordCode9Or15(3018);
                    return null;
                }
                if (sdkVersion >= Build.VERSION_CODES.Q) {
                    if (!LocationProvider.getInstance().isLocationEnabled()) {
                        Logger.warn(TAG, "scan:err:loc_disabled");
                        ExceptionStats.getInstance().recordCode9Or15(3024);
                        return null;
                    }
                }
            }

            // The code reads the results the platform already holds and never calls startScan.
            List scanResults = manager.getScanResults();
            if (scanResults == null) {
                Logger.warn(TAG, "scan:err:null_results");
                return null;
            }

            // An empty list is returned as the platform's own list, unfiltered, so callers can
            // tell an empty scan from a failure, which returns null.
            if (scanResults.isEmpty()) {
                Logger.info(TAG, "scan:empty");
                return scanResults;
            }

            List filteredResults = filterScanResults(scanResults);
            if (!filteredResults.isEmpty()) {
                sortByLevel(filteredResults);
            }

            return filteredResults;

        } catch (Exception e) {
            Logger.warn(TAG, "scan:err:" + e.getMessage());
            ExceptionStats.getInstance().recordCode9Or15(3002);
            return null;
        }
    }

    /**
     * 检查WiFi扫描是否必要的权限
     */
    private static boolean hasLocationPermission() {
        // Either permission is enough. On API 30 (R) and above a missing fine permission is only
        // logged, and the method still returns true.
        boolean fineLocation = PermissionUtils.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarseLocation = PermissionUtils.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);

        if (!fineLocation && !coarseLocation) {
            Logger.warn(TAG, "perm:denied:location");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!fineLocation) {
                Logger.warn(TAG, "perm:recommend:fine_location");
                // 不是必须的，但建议使用
            }
        }

        return true;
    }

    /**
     * 过滤WiFi扫描结果以删除无效或重复的条目
     */
    private static List filterScanResults(List scanResults) {
        List filtered = new ArrayList<>();
        // Holds only the BSSIDs of entries actually added, so an entry dropped for bad level or
        // frequency does not block a later entry with the same BSSID.
        Set seenBssids = new HashSet<>();

        for (Object item : scanResults) {
            ScanResult result = (ScanResult) item;
            if (result == null) continue;

            if (result.SSID == null || TextUtils.isEmpty(result.SSID)
                    || result.SSID.equals("<unknown ssid>"))
                continue;

            if (result.BSSID == null || TextUtils.isEmpty(result.BSSID)) {
                continue;
            }

            // A repeat of a kept BSSID triggers a linear search for the kept entry. Example: an
            // entry kept at -70 dBm is replaced by a repeat at -60 dBm on 2412 MHz, but not by one
            // at -80 or -70. Repeats skip the -100 lower bound check, but a replacing level is
            // above the kept one, which already passed it.
            if (seenBssids.contains(result.BSSID)) {
                // 如果有可能，保留信号最强的一个
                for (int i = 0; i < filtered.size(); i++) {
                    ScanResult existing = (ScanResult) filtered.get(i);
                    if (result.BSSID.equals(existing.BSSID)) {
                        // A stronger repeat replaces the entry only with a valid level and frequency;
                        // on a tie the first entry seen stays.
                        if (result.level > existing.level && result.level <= MAX_SIGNAL_STRENGTH && result.frequency > 0) {
                            filtered.set(i, result);
                        }
                        break;
                    }
                }
                continue;
            }

            // 验证信号强度
            if (result.level < MIN_SIGNAL_STRENGTH || result.level > MAX_SIGNAL_STRENGTH) {
                Logger.info(TAG, "scan:filter:invalid_signal");
                continue;
            }

            // 验证频率（如果可用）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (result.frequency <= 0) {
                    Logger.info(TAG, "scan:filter:invalid_freq");
                    continue;
                }
            }

            filtered.add(result);
            seenBssids.add(result.BSSID);
        }

        return filtered;
    }

    /**
     * 按信号强度降序排序WiFi扫描结果
     */
    private static void sortByLevel(List items) {
        try {
            // Sorts by level, strongest first: a at -50 and b at -70 give -70 - (-50) = -20, so a
            // comes first. The filter confines levels to -100..0, so the subtraction cannot
            // overflow. Collections.sort is stable, so equal levels keep their filter order.
            Collections.sort(items, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    ScanResult a = (ScanResult) o1;
                    ScanResult b = (ScanResult) o2;
                    return b.level - a.level; // 更高的dBm值 = 更强的信号
                }
            });
        } catch (Exception e) {
            Logger.warn(TAG, "scan:err:sort:" + e.getMessage());
        }
    }

}
