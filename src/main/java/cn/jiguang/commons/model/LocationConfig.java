/*
 * Holds location-collection settings in thread-safe maps and lists: feature switches, intervals in
 * milliseconds, numeric thresholds, and package and service blacklists filled from comma-separated
 * text. The constructor creates the containers and then loads the defaults, and the setters
 * afterwards overwrite single keys or replace a whole list. Any key string is accepted, not only
 * the default ones.
 */
package cn.jiguang.commons.model;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationConfig {

    /**
     * Raw types store Boolean, Long and Integer values as they were put, so readers must cast to
     * the matching type.
     */
    private final Map featureFlags; // 功能开关
    private final Map intervals; // 时间间隔
    private final Map thresholds; // 阈值配置
    private final List packageBlacklist; // 包名黑名单
    private final List serviceBlacklist; // 服务黑名单
    private final List extraBlacklist; // 额外黑名单

    public LocationConfig() {
        // ConcurrentHashMap rejects null keys and values, so passing a null key to a setter throws
        // NullPointerException.
        this.featureFlags = new ConcurrentHashMap<>();
        this.intervals = new ConcurrentHashMap<>();
        this.thresholds = new ConcurrentHashMap<>();
        this.packageBlacklist = new CopyOnWriteArrayList<>();
        this.serviceBlacklist = new CopyOnWriteArrayList<>();
        this.extraBlacklist = new CopyOnWriteArrayList<>();

        // Defaults load only after every container exists, since initDefaults writes into them.
        initDefaults();
    }

    /**
     * 初始化默认配置
     */
    private void initDefaults() {
        // 默认功能开关
        featureFlags.put("gps_enabled", false);
        // All three location sources start disabled until setFeatureFlag turns them on.
        featureFlags.put("wifi_enabled", false);
        featureFlags.put("cell_enabled", false);

        // 默认时间间隔（毫秒） 800s
        intervals.put("gps_interval", 800000L);
        // 800,000 ms is 800 s; the report interval of 3,600,000 ms is one hour, and the GPS update
        // interval of 240,000 ms is 240 s.
        intervals.put("wifi_interval", 800000L);
        intervals.put("cell_interval", 800000L);
        intervals.put("report_interval", 3600000L);
        intervals.put("gps_update_interval", 240000L);

        // 默认阈值
        thresholds.put("wifi_count", 20); // WiFi数量
        thresholds.put("wifi_min_level", -90); // 最小WiFi信号强度
        thresholds.put("new_wifi_percent", 30); // 新WiFi百分比阈值
        thresholds.put("gps_update_distance", 800); // 坐标更新距离
    }

    /**
     * 设置功能开关
     */
    public void setFeatureFlag(String key, boolean enabled) {
        featureFlags.put(key, enabled);
    }

    /**
     * 设置时间间隔
     */
    public void setInterval(String key, long interval) {
        // Zero or negative intervals are ignored and the previous value stays, so a default can be
        // replaced but not cleared.
        if (interval > 0) {
            intervals.put(key, interval);
        }
    }

    /**
     * 设置阈值
     */
    public void setThreshold(String key, int value) {
        thresholds.put(key, value);
    }

    /**
     * 设置包名黑名单
     */
    public void setPackageBlacklist(String packages) {
        // Clearing first makes each call replace the list; null or empty input leaves it empty.
        packageBlacklist.clear();
        if (packages != null && !packages.isEmpty()) {
            for (String pkg : packages.split(",")) {
                // Empty pieces are skipped, so "a,,b" gives [a, b], but spaces are kept, so "a, b"
                // stores " b".
                if (!TextUtils.isEmpty(pkg)) {
                    packageBlacklist.add(pkg);
                }
            }
        }
    }

    /**
     * 设置服务黑名单
     */
    public void setServiceBlacklist(String services) {
        // Same replace-then-split rule as the package list.
        serviceBlacklist.clear();
        if (services != null && !services.isEmpty()) {
            for (String svc : services.split(",")) {
                if (!TextUtils.isEmpty(svc)) {
                    serviceBlacklist.add(svc);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "LocationConfig{" +
                "featureFlags=" + featureFlags +
                ", intervals=" + intervals +
                ", thresholds=" + thresholds +
                ", packageBlacklist=" + packageBlacklist +
                ", serviceBlacklist=" + serviceBlacklist +
                '}';
    }
}
