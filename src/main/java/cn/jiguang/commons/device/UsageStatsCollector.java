package cn.jiguang.commons.device;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 使用统计收集器（基于 UsageStatsManager）
 * 适用于 API 级别 >= 21 的设备
 */
public class UsageStatsCollector {

    /**
     * Bounds of the current local day, with cachedDay as the day they were computed for. cachedDay
     * counts UTC days, so the range is rebuilt when the UTC date changes, not at local midnight.
     */
    private static volatile long dayStartMillis = 0L;
    private static volatile long dayEndMillis = 0L;
    private static volatile long cachedDay = 0L;

    /**
     * 收集应用使用统计信息
     * @return 应用使用信息映射表
     */
    public static Map<String, AppActiveInfo> collectUsageStats() {
        Map<String, AppActiveInfo> statsMap = new HashMap<>();
        
        try {
            // Below API 21 this returns null, while every other early exit returns an empty map.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return null;
            }

            if (!hasUsageStatsPermission()) {
                return statsMap;
            }

            long queryStart = getDayStart();
            long queryEnd = getDayEnd();

            final Context appContext = AppContextHolder.getContext();
            final UsageStatsManager statsMgr;
            if (null == appContext) {
                statsMgr = null;
            } else {
                statsMgr = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
            }

            if (statsMgr == null) {
                return statsMap;
            }

            List<UsageStats> usageList = statsMgr.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, queryStart, queryEnd);
            if (usageList == null || usageList.isEmpty()) {
                return statsMap;
            }

            // 收集切换到前台的事件
            List<AppActiveInfo> recentEvents = new ArrayList<>();
            try {
                UsageEvents evtLog = statsMgr.queryEvents(queryStart, queryEnd);
                while (evtLog.hasNextEvent()) {
                    UsageEvents.Event currentEvent = new UsageEvents.Event();
                    evtLog.getNextEvent(currentEvent);
                    if (currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        AppActiveInfo evtUsage = new AppActiveInfo();
                        evtUsage.packageName = currentEvent.getPackageName();
                        recentEvents.add(evtUsage);
                    }
                }

                // 启动器计数
                for (int i = 0; i < recentEvents.size(); i++) {
                    AppActiveInfo currEvent = recentEvents.get(i);
                    String currPkg = currEvent.packageName;
                    if (isLauncher(currPkg) && i > 0) {
                        AppActiveInfo prevEvent = recentEvents.get(i - 1);
                        String prevPkg = prevEvent.packageName;
                        if (!isLauncher(prevPkg)) {
                            recordLaunch(statsMap, prevPkg, prevEvent);
                        }
                    }
                    if (i == recentEvents.size() - 1 && !isLauncher(currPkg)) {
                        recordLaunch(statsMap, currPkg, currEvent);
                    }
                }
            } catch (Throwable ignored) {
            }

            // 处理使用统计数据
            for (UsageStats usage : usageList) {
                String pkg = usage.getPackageName();
                long lastUse = usage.getLastTimeStamp();

                boolean isNewer = true;
                if (statsMap.containsKey(pkg)) {
                    AppActiveInfo latestUsage = statsMap.get(pkg);
                    if (latestUsage != null && !latestUsage.timestamps.isEmpty()) {
                        isNewer = latestUsage.timestamps.get(latestUsage.timestamps.size() - 1) < lastUse;
                    }
                }

                if (isNewer) {
                    AppActiveInfo info = statsMap.get(pkg);
                    if (info == null) {
                        info = new AppActiveInfo();
                        info.packageName = pkg;
                        statsMap.put(pkg, info);
                    }
                    // Milliseconds become whole seconds, so 90500 ms is stored as 90.
                    info.foregroundTime = usage.getTotalTimeInForeground() / 1000L;
                    info.timestamps.add(lastUse);
                    info.eventTypes.add(1);
                }
            }
        } catch (Throwable ignored) {
        }
        
        return statsMap;
    }

    private static void recordLaunch(Map<String, AppActiveInfo> statsMap,
                                     String targetPkg, AppActiveInfo srcEvent) {
        AppActiveInfo existing = statsMap.get(targetPkg);
        // The stored entry is replaced by srcEvent, and the running count carries over into it.
        srcEvent.launchCount = existing == null ? 1 : existing.launchCount + 1;
        statsMap.put(targetPkg, srcEvent);
    }

    private static boolean isLauncher(String pkgName) {
        // Any package name containing "launcher" counts, matched case-sensitively.
        return pkgName != null && pkgName.contains("launcher");
    }

    private static long getDayStart() {
        // The range is written before the volatile cachedDay. A thread that sees today's cachedDay
        // therefore also sees today's range, and only one thread rebuilds it, under the lock.
        long today = localMidnight();
        if (cachedDay != today) {
            synchronized (UsageStatsCollector.class) {
                if (cachedDay != today) {
                    refreshDayRange();
                    cachedDay = today;
                }
            }
        }
        return dayStartMillis;
    }

    /**
     * The key of the cached range: the local midnight, which changes with the local date and with
     * the zone.
     */
    private static long localMidnight() {
        long now = System.currentTimeMillis();
        return now - (now + TimeZone.getDefault().getOffset(now)) % 86400000L;
    }

    private static long getDayEnd() {
        long today = localMidnight();
        if (cachedDay != today) {
            synchronized (UsageStatsCollector.class) {
                if (cachedDay != today) {
                    refreshDayRange();
                    cachedDay = today;
                }
            }
        }
        return dayEndMillis;
    }

    /**
     * The range uses the default time zone. The end bound is 23:59:59.999 of the same day.
     */
    private static void refreshDayRange() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        dayStartMillis = cal.getTimeInMillis();

        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        dayEndMillis = cal.getTimeInMillis();
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private static boolean hasUsageStatsPermission() {
        try {
            PackageManager pkgMgr = AppContextHolder.getContext().getPackageManager();
            ApplicationInfo appInfo = pkgMgr.getApplicationInfo(
                    AppContextHolder.getContext().getPackageName(), 0);
            AppOpsManager appOps = (AppOpsManager) AppContextHolder.getContext()
                    .getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(
                    "android:get_usage_stats", appInfo.uid, appInfo.packageName);
            // Any mode other than MODE_ALLOWED, MODE_DEFAULT included, is treated as not granted.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Throwable e2) {
            return false;
        }
    }
}
