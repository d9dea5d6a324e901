/*
 * Builds a list of Wi-Fi access points for location by reading scan results and connection details
 * from DataManager, then turns them into LocationWifiInfo entries. collectWifiList drives the
 * work: it reads the current SSID and BSSID, hands the scan list to addFilteredWifi, and calls
 * addCurrentWifi when scanning yields nothing usable. addCurrentWifi can in turn use
 * getConfiguredSsid to recover an SSID from the configured network whose id matches. All helpers
 * append to one static list, which each collectWifiList call clears and then returns.
 */
package cn.jiguang.commons.location;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import cn.jiguang.commons.datacollect.DataManager;
import cn.jiguang.commons.exceptionstats.ExceptionStats;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.LocationWifiInfo;
import cn.jiguang.commons.device.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * WiFi 定位
 */
public abstract class WifiLocator {

    /**
     * collectWifiList returns this same object rather than a copy. A list held by a caller is
     * therefore emptied and refilled by the next call.
     */
    private static List wifiList = new ArrayList(); // wifi list

    /**
     * 获取 wifi 信息
     */
    public static List collectWifiList(boolean isDataActive) {
        wifiList.clear();
        String curSsid = null;
        String curBssid = null;

        try {
            // 获取扫描到的 wifi 列表
            List scanList = DataManager.getInstance().getList(1505, isDataActive);

            // 获取当前连接的 wifi 信息
            try {
                // Each of these reads has its own try. A failure leaves that value null without
                // stopping scan processing; a null just means no scan entry can be marked
                // "connect".
                curSsid = DataManager.getInstance().getString(1608, isDataActive);
                Logger.info("JLocationWifi", "ssid: " + (curSsid != null ? "ok" : "null"));
            } catch (Exception e) {
                Logger.warn("JLocationWifi", "ssid err: " + e.getMessage());
            }

            try {
                curBssid = DataManager.getInstance().getString(1601, isDataActive);
                Logger.info("JLocationWifi", "bssid: " + (curBssid != null ? "ok" : "null"));
            } catch (Exception e) {
                Logger.warn("JLocationWifi", "bssid err: " + e.getMessage());
            }

            // 处理扫描列表
            boolean hasResult = false;
            if (scanList != null && !scanList.isEmpty()) {
                int count = addFilteredWifi(scanList, curSsid, curBssid);
                Logger.info("JLocationWifi", "wifi scan: " + scanList.size() + ", processed: " + count);
                // The fallback runs when the scan is empty or every entry was filtered out. For
                // example, three results that all report "<unknown ssid>" give a count of 0, so
                // addCurrentWifi is called.
                hasResult = count > 0;
                if (!hasResult) {
                    Logger.info("JLocationWifi", "wifi scan all filtered, try current wifi");
                }
            } else {
                Logger.info("JLocationWifi", "wifi scan empty");
            }

            // 如果扫描没结果，用当前连接的
            if (!hasResult) {
                // The values already read are passed along, so addCurrentWifi only re-queries the
                // ones that are still null.
                addCurrentWifi(isDataActive, curSsid, curBssid);
            }
        } catch (Exception e) {
            Logger.error("JLocationWifi", "wifi list err: " + e.getMessage());
            // Passing nulls makes addCurrentWifi read SSID and BSSID again. Entries added before
            // the exception stay in the list, and the fallback entry is appended after them.
            ExceptionStats.getInstance().recordCode9Or15(3002);
            // 兜底用当前连接的
            addCurrentWifi(isDataActive, null, null);
        }

        // 记录结果
        if (wifiList != null && wifiList.size() > 0) {
            // Code 3000 is recorded when at least one entry was collected and 3001 otherwise. This
            // happens on both the normal and the exception path.
            ExceptionStats.getInstance().recordCode9Or15(3000);
        } else {
            ExceptionStats.getInstance().recordCode9Or15(3001);
        }

        return wifiList;
    }

    /**
     * 添加过滤后的 wifi
     */
    private static int addFilteredWifi(List scanList, String curSsid, String curBssid) {
        int count = 0;

        // 按信号强度排序
        Collections.sort(scanList, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                ScanResult result1 = (ScanResult) a;
                ScanResult result2 = (ScanResult) b;
                return result2.level - result1.level;
            }
        });

        // 遍历结果
        for (int i = 0; i < scanList.size(); i++) {
            ScanResult scanResult = (ScanResult) scanList.get(i);
            // Null entries are skipped without being counted.
            if (scanResult == null) {
                continue;
            }

            // The per-entry try logs and skips one failing result while the remaining results are
            // still processed.
            try {
                // 跳过无效 SSID
                String ssid = DataUtils.unquote(scanResult.SSID);
                // The SSID is unquoted before comparison, so the placeholder values and the
                // connected SSID are matched in their unquoted form.
                if (TextUtils.isEmpty(ssid)
                        || "<unknown ssid>".equals(ssid)
                        || "unknownssid".equals(ssid)) {
                    Logger.info("JLocationWifi", "skip invalid ssid: " + ssid);
                    continue;
                }

                // 创建 wifi 信息对象
                LocationWifiInfo wifiInfo = new LocationWifiInfo();
                wifiInfo.time = System.currentTimeMillis();
                wifiInfo.ssid = ssid;

                // 标记状态（和当前连接的一致为 connect，否则第一个为最强）
                boolean isConnected = TextUtils.equals(ssid, curSsid) && TextUtils.equals(scanResult.BSSID, curBssid);
                if (isConnected) {
                    wifiInfo.state = "connect";
                } else if (count == 0) {
                    wifiInfo.state = "strongest";
                } else {
                    wifiInfo.state = null;
                }

                wifiInfo.level = scanResult.level;
                wifiInfo.macAddress = scanResult.BSSID;
                wifiList.add(wifiInfo);
                // Only entries actually added are counted, and collectWifiList uses this count to
                // decide on the fallback.
                count++;

                Logger.info("JLocationWifi", "added wifi: " + ssid + " " + scanResult.BSSID + " " + scanResult.level);
            } catch (Exception e) {
                Logger.warn("JLocationWifi", "scan err " + i + ": " + e.getMessage());
            }
        }

        return count;
    }

    /**
     * 添加当前连接的 wifi
     */
    private static void addCurrentWifi(boolean isDataActive, String curSsid, String curBssid) {
        try {
            Logger.info("JLocationWifi", "get current wifi");

            // 获取 SSID
            String ssid = curSsid;
            try {
                if (ssid == null) {
                    ssid = DataManager.getInstance().getString(1608, isDataActive);
                }
                Logger.info("JLocationWifi", "ssid: " + (ssid != null ? "ok" : "null"));
            } catch (Exception e) {
                Logger.warn("JLocationWifi", "ssid err: " + e.getMessage());
            }

            // 获取 BSSID
            String bssid = curBssid;
            try {
                if (bssid == null) {
                    bssid = DataManager.getInstance().getString(1601, isDataActive);
                }
                Logger.info("JLocationWifi", "bssid: " + (bssid != null ? "ok" : "null"));
            } catch (Exception e) {
                Logger.warn("JLocationWifi", "bssid err: " + e.getMessage());
            }

            // 获取信号强度
            int level = -1;
            try {
                level = DataManager.getInstance().getInt(1610, isDataActive, -1);
                Logger.info("JLocationWifi", "signal: " + level);
            } catch (Exception e) {
                Logger.warn("JLocationWifi", "signal err: " + e.getMessage());
            }

            // 如果 SSID 为空，尝试获取已配置的 SSID
            if (TextUtils.isEmpty(ssid) || "<unknown ssid>".equals(ssid) || "unknownssid".equals(ssid)) {
                Logger.info("JLocationWifi", "ssid empty, try config");
                ssid = getConfiguredSsid(isDataActive);
            }

            // 检查 ssid 是否有效
            if (!TextUtils.isEmpty(ssid) && !"<unknown ssid>".equals(ssid) && !"unknownssid".equals(ssid)) {
                // An entry needs a non-empty BSSID. With an SSID but no BSSID, nothing is added.
                if (TextUtils.isEmpty(bssid)) {
                    Logger.warn("JLocationWifi", "bssid empty");
                    return;
                }

                // 添加当前连接的 wifi
                LocationWifiInfo wifiInfo = new LocationWifiInfo();
                wifiInfo.time = System.currentTimeMillis();
                wifiInfo.ssid = ssid;
                wifiInfo.macAddress = bssid;
                wifiInfo.level = level;
                // This is the only entry this path adds, so it is labelled "strongest" even though
                // no comparison was made.
                wifiInfo.state = "strongest";

                wifiList.add(wifiInfo);
                Logger.debug("JLocationWifi", "wifi added: " + ssid + " " + bssid + " " + level);
            } else {
                Logger.warn("JLocationWifi", "ssid still empty");
            }
        } catch (Exception e) {
            // Any other failure is only logged, so the list is left as it was.
            Logger.error("JLocationWifi", "current wifi err: " + e.getMessage());
        }
    }

    /**
     * 获取已配置的 SSID
     */
    private static String getConfiguredSsid(boolean isDataActive) {
        // Every failure path returns null, which leaves the caller's SSID invalid so that no entry
        // is added.
        try {
            List configList;
            try {
                configList = DataManager.getInstance().getList(1508, isDataActive);
            } catch (Exception e) {
                Logger.warn("JLocationWifi", "wifi config err: " + e.getMessage());
                return null;
            }
            if (configList == null || configList.isEmpty()) {
                Logger.warn("JLocationWifi", "no wifi config");
                return null;
            }

            int netId;
            try {
                netId = DataManager.getInstance().getInt(1611, isDataActive, -1);
            } catch (Exception e) {
                Logger.warn("JLocationWifi", "net id err: " + e.getMessage());
                return null;
            }

            // -1 serves as both the getInt default and the marker for no usable network id.
            if (netId == -1) {
                Logger.warn("JLocationWifi", "invalid net id: " + netId);
                return null;
            }

            Logger.info("JLocationWifi", "search net id " + netId + " in " + configList.size());
            // The first configuration with a matching id and a non-empty SSID wins. A
            // non-WifiConfiguration element throws, is caught below, and the method returns null.
            for (Object obj : configList) {
                WifiConfiguration config = (WifiConfiguration) obj;
                if (config != null && config.networkId == netId && !TextUtils.isEmpty(config.SSID)) {
                    Logger.info("JLocationWifi", "found wifi config: " + config.SSID);
                    // Unquoted in the same way as scan SSIDs, so both paths produce the same form.
                    return DataUtils.unquote(config.SSID);
                }
            }
            Logger.warn("JLocationWifi", "no match net id: " + netId);
        } catch (Exception e) {
            Logger.error("JLocationWifi", "wifi config ssid err: " + e.getMessage());
        }
        return null;
    }
}
