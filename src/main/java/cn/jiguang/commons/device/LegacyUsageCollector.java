package cn.jiguang.commons.device;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.jiguang.commons.datacollect.DataManager;
import cn.jiguang.commons.model.AppInfo;

/**
 * 应用使用时间收集器（低版本兼容方案）
 * 适用于 API 级别 < 24 的设备
 */
public final class LegacyUsageCollector {

    /**
     * 收集应用使用时间信息
     * @return 包名到使用信息的映射
     */
    public static HashMap<String, AppActiveInfo> collectUsage() {
        // Every exit returns this map and never null. Any exception is swallowed, and the map is
        // returned as filled so far.
        HashMap<String, AppActiveInfo> usageMap = new HashMap<>();
        
        try {
            List<AppInfo> appList = (List<AppInfo>) DataManager.getInstance()
                    .getList(1100, false);
            
            if (appList == null || appList.isEmpty()) {
                return usageMap;
            }
            
            // 仅在 API 24 以下使用此方案
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // 筛选有历史使用记录的应用
                List<AppTimeRecord> timeRecordList = new ArrayList<>();
                List<TimedUsageRecord> historyData = (List<TimedUsageRecord>) DataManager.getInstance()
                        .getList(1102, false);
                
                for (AppInfo appInfo : appList) {
                    if (appInfo != null && !TextUtils.isEmpty(appInfo.packageName)) {
                        // lastUse is the largest lastUsedTime among history records whose
                        // packageNames contains this name. A value of 0 means no record matched.
                        long lastUse = findLatestTime(historyData, appInfo.packageName);
                        if (lastUse > 0) {
                            AppTimeRecord record = new AppTimeRecord();
                            record.packageName = appInfo.packageName;
                            record.lastTime = lastUse;
                            timeRecordList.add(record);
                        }
                    }
                }
                
                if (timeRecordList.isEmpty()) {
                    return usageMap;
                }

                // appList may name a package twice. A later record replaces the stored one only
                // when its lastTime is greater than that entry's first timestamp.
                for (AppTimeRecord record : timeRecordList) {
                    boolean shouldAdd = true;
                    if (usageMap.containsKey(record.packageName)) {
                        AppActiveInfo eventInfo = usageMap.get(record.packageName);
                        if (eventInfo != null && !eventInfo.timestamps.isEmpty()) {
                            shouldAdd = eventInfo.timestamps.get(0) < record.lastTime;
                        }
                    }

                    if (shouldAdd) {
                        if (record.foregroundTime <= 0 && record.backgroundTime <= 0 && record.lastTime <= 0) {
                            continue;
                        }

                        AppActiveInfo usage = new AppActiveInfo();
                        usage.packageName = record.packageName;
                        usage.durations.add(record.foregroundTime + record.backgroundTime);
                        usage.timestamps.add(record.lastTime);
                        // Type 4 marks a record that has a last-use time but no duration. Type 2
                        // marks one that has a duration.
                        if (record.foregroundTime <= 0 && record.backgroundTime <= 0) {
                            usage.eventTypes.add(4);
                        } else {
                            usage.eventTypes.add(2);
                        }
                        usageMap.put(record.packageName, usage);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        
        return usageMap;
    }
    
    /**
     * 查找应用最近使用时间
     */
    private static long findLatestTime(List<TimedUsageRecord> src, String targetPkg) {
        long maxTime = 0;
        
        if (src == null || src.isEmpty()) {
            return 0;
        }
        
        for (TimedUsageRecord record : src) {
            try {
                // This is a substring test, so a target of "com.a" also matches a record listing
                // "com.ab". A record that throws is skipped on its own.
                if (!TextUtils.isEmpty(record.packageNames)
                        && record.packageNames.contains(targetPkg)
                        && record.lastUsedTime > maxTime) {
                    maxTime = record.lastUsedTime;
                }
            } catch (Throwable ignored) {
            }
        }
        
        return maxTime;
    }
}
