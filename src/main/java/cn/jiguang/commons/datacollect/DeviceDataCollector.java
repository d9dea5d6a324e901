package cn.jiguang.commons.datacollect;

import android.text.TextUtils;

import cn.jiguang.commons.device.MapCompatUtils;
import cn.jiguang.commons.device.DataUtils;
import cn.jiguang.commons.cache.CacheManager;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.device.NotificationUtils;
import cn.jiguang.commons.device.TelephonyUtils;
import cn.jiguang.commons.util.BatteryUtils;
import cn.jiguang.commons.util.ContextHolder;
import cn.jiguang.commons.util.DeviceUtils;
import cn.jiguang.commons.util.LocationProvider;
import cn.jiguang.commons.util.NetworkUtils;
import cn.jiguang.commons.util.WifiUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DeviceDataCollector {
    /**
     * One in-flight task per data id, so concurrent callers for the same id share a single
     * collection instead of each running their own.
     */
    private final ConcurrentHashMap<Integer, FutureTask<Object>> pendingTasks = new ConcurrentHashMap<>();
    // Data items collected through a shared task that is awaited with a timeout
    private static final Set<Integer> asyncTypes = new HashSet<>();

    static {
        // Only ids in this set go through the shared, time-limited task; every other id is
        // collected inline on the caller's thread.
        asyncTypes.add(1100);
        asyncTypes.add(1110);
        asyncTypes.add(1502);
        asyncTypes.add(1501);
        asyncTypes.add(1505);
        asyncTypes.add(2801);
        asyncTypes.add(2800);
        asyncTypes.add(1601);
        asyncTypes.add(1608);
        asyncTypes.add(1602);
        asyncTypes.add(1615);
        asyncTypes.add(1900);
        asyncTypes.add(1901);
    }

    private DeviceDataCollector() {
    }

    public static DeviceDataCollector getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns null on timeout, failure or interruption, so callers cannot tell these apart from a
     * real null value.
     */
    private Object collectWithTimeout(final int dataId, final boolean isTimeInterval, final Object... args) {
        FutureTask<Object> newTask = new FutureTask<>(new Callable<Object>() {
            @Override
            public Object call() {
                Object result = getData(dataId, isTimeInterval, args);
                Logger.info("DeviceDataCollector", "get:" + dataId + ",v=" + DataUtils.describeObject(result));
                CacheManager.getInstance().updateCache(dataId, result);
                return result;
            }
        });
        
        // newTask is built up front but only runs if it is the one left in the map; a caller that
        // finds an existing task waits on that one instead.
        FutureTask<Object> task = MapCompatUtils.getOrCompute(pendingTasks, dataId, new Callable<FutureTask<Object>>() {
            @Override
            public FutureTask<Object> call() {
                Logger.info("DeviceDataCollector", "cc:new:" + dataId);
                return newTask;
            }
        });
        
        // The caller that placed the task runs it on its own thread, so its get below returns as
        // soon as run() ends. The 15-second limit only matters for callers joining a task that
        // another thread is still running.
        if (task == newTask) {
            task.run();
        }

        try {
            Object result = task.get(15, TimeUnit.SECONDS);
            Logger.info("DeviceDataCollector", "cc:ok:" + dataId);
            return result;
        } catch (TimeoutException e) {
            Logger.warn("DeviceDataCollector", "cc:timeout:" + dataId);
            // Cancelling marks the task done, so the finally block drops it and the next call
            // starts a new task.
            task.cancel(true);
            return null;
        } catch (ExecutionException e) {
            Logger.warn("DeviceDataCollector", "cc:err:" + dataId + ":" + e.getCause().getMessage());
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.warn("DeviceDataCollector", "cc:interrupted:" + dataId);
            return null;
        } finally {
            // A still-running task stays in the map so later callers join it rather than starting
            // a duplicate. Finished tasks are removed, so results are not reused across calls.
            if (task.isDone()) {
                pendingTasks.remove(dataId, task);
                Logger.info("DeviceDataCollector", "cc:removed:" + dataId);
            }
        }
    }

    /**
     * Ids not listed here log "not impl" and return null. Listed ids that return null do so
     * silently.
     */
    private Object getData(int dataId, boolean isTimeInterval, Object... args) {
        switch (dataId) {
            case 1001: return null;
            case 1002: return DeviceUtils.getBrand();
            case 1003: return getEmptyValue1();
            case 1004: return getEmptyValue2();
            case 1005: return DeviceUtils.getOsVersion();
            case 1006: return getEmptyValue3();
            case 1007: return DeviceUtils.getFingerprint();
            case 1009: return DeviceUtils.getSupportedAbis();
            case 1010: return null;
            case 1011: return DeviceUtils.getManufacturer();
            case 1012: return null;
            case 1013: return DeviceUtils.getModel();
            case 1014: return DeviceUtils.getScreenResolution();
            case 1015: return DeviceUtils.getProduct();
            case 1016: return getEmptyValue4();
            case 1017: return DeviceUtils.getTimeZoneOffset();
            case 1018: return getEmptyValue5();
            case 1019: return DeviceUtils.getBasebandVersion();
            case 1020: return DeviceUtils.getScreenSize();
            case 1022: return null;
            case 1026: return DeviceUtils.getFontScale();
            case 1027: return null;
            case 1029: return null;
            case 1030: return null;
            case 1031: return null;
            case 1032: return null;
            case 1036: return DeviceUtils.getLocale();
            case 1040: return null;
            case 1100: return null;
            case 1102: return null;
            case 1110: return null;
            case 1113: return null;
            case 1114: return null;
            case 1200: return BatteryUtils.getBatteryInfo();
            case 1501: return TelephonyUtils.getAllCellInfo();
            case 1502: return LocationProvider.getInstance().getLocation();
            case 1503: return null;
            case 1504: {
                String networkType = NetworkUtils.getNetworkType();
                // A null or empty network type is returned unchanged; only non-empty values are
                // lowercased.
                if (!TextUtils.isEmpty(networkType)) {
                    networkType = networkType.toLowerCase();
                }
                return networkType;
            }
            case 1505: return WifiUtils.scanWifi();
            case 1506: return null;
            case 1507: return null;
            case 1508: return cn.jiguang.commons.device.WifiUtils.getConfiguredNetworks();
            case 1509: return null;
            case 1601: return cn.jiguang.commons.device.WifiUtils.getBssid();
            case 1602: return cn.jiguang.commons.device.WifiUtils.getDhcpInfo();
            case 1603: return null;
            case 1604: return null;
            case 1605: return null;
            case 1607: return null;
            case 1608: return cn.jiguang.commons.device.WifiUtils.getSsid();
            case 1609: return null;
            case 1610: return cn.jiguang.commons.device.WifiUtils.getSignalLevel();
            case 1611: return cn.jiguang.commons.device.WifiUtils.getNetworkId();
            case 1613: return null;
            case 1614: return null;
            case 1615: return cn.jiguang.commons.device.WifiUtils.getConnectionInfo();
            // Reported as the string "1" or "0", not as a Boolean.
            case 1800: return NotificationUtils.isNotificationEnabled(ContextHolder.getContext()) ? "1" : "0";
            case 1900: return TelephonyUtils.getImei(0);
            case 1901: return TelephonyUtils.getImei(1);
            case 2001: return DeviceUtils.getRomVersion();
            case 2004: return null;
            case 2005: return null;
            case 2500: return null;
            case 2800: return null;
            case 2801: return null;
            default:
                Logger.info("DeviceDataCollector", "get: " + dataId + " not impl");
                return null;
        }
    }

    private String getEmptyValue1() {
        return "";
    }

    private String getEmptyValue2() {
        return "";
    }

    private String getEmptyValue3() {
        return "";
    }

    private String getEmptyValue4() {
        return "";
    }

    private String getEmptyValue5() {
        return "";
    }

    /**
     * The controller check runs first, so a disallowed id returns null without collecting or
     * touching the cache. Any exception is logged and also turns into null.
     */
    public Object collect(int dataId, boolean isTimeInterval, Object... args) {
        try {
            if (!DataCollectionController.getInstance().shouldCollectData(dataId, isTimeInterval)) {
                return null;
            }
            if (asyncTypes.contains(dataId)) {
                return collectWithTimeout(dataId, isTimeInterval, args);
            } else {
                Object result = getData(dataId, isTimeInterval, args);
                Logger.info("DeviceDataCollector", "get:" + dataId + ",v=" + DataUtils.describeObject(result));
                CacheManager.getInstance().updateCache(dataId, result);
                return result;
            }
        } catch (Exception e) {
            Logger.error("DeviceDataCollector", "col:" + dataId + ",err:" + e.getMessage());
            return null;
        }
    }

    /**
     * The holder class is only initialised on first getInstance(), which gives lazy, thread-safe
     * creation of the single instance.
     */
    private static abstract class InstanceHolder {
        private static final DeviceDataCollector INSTANCE = new DeviceDataCollector();
    }
}
