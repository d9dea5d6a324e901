/*
 * Chooses where a config's data comes from. getData returns null for blocked IDs, sends forced
 * requests straight to DeviceDataCollector, and otherwise picks a lookup order from the
 * DataTypeRegistry type. Type 1 and unknown types check memory, then prefs, then collect. Type 2
 * checks memory, then file, then collect. Types 3 and 4 collect first and fall back to the cached
 * value. DataUtils.isNotEmpty decides whether each step's result counts.
 */
package cn.jiguang.commons.datacollect;

import cn.jiguang.commons.device.DataUtils;
import cn.jiguang.commons.cache.CacheManager;
import cn.jiguang.commons.model.CacheValue;
import cn.jiguang.commons.device.DataTypeRegistry;
import cn.jiguang.commons.log.Logger;

/**
 * 智能数据获取策略入口 - 纯调度，各策略逻辑各带各的
 */
public class DataCollectionStrategy {
    /**
     * 缓存策略 - 先看内存，再看本地缓存，都没有就采集
     */
    private Object getFromCache(int actionId, boolean isForce, Object... params) {
        // A cache hit returns at once, so isForce and params matter only when both caches miss.
        Object value = CacheManager.getInstance().getFromMemory(actionId);
        if (DataUtils.isNotEmpty(value)) {
            return value;
        }
        Object value2 = CacheManager.getInstance().getFromPrefs(actionId);
        if (DataUtils.isNotEmpty(value2)) {
            return value2;
        }
        return collectDirect(actionId, isForce, params);
    }

    /**
     * 缓存+刷新策略 - 先采集新数据，采集不到就用缓存
     */
    private Object getFromMemory(int actionId, boolean isForce, Object... params) {
        // Collection runs on every call; the cache is consulted only when the fresh value is
        // empty.
        Object value = collectDirect(actionId, isForce, params);
        if (DataUtils.isNotEmpty(value)) {
            return value;
        }
        CacheValue cached = CacheManager.getInstance().getCacheValue(actionId);
        if (cached == null) {
            Logger.info("DataCollectionStrategy", "get:" + actionId + ":no_cache");
            return null;
        }
        // An entry can exist but hold an empty value; this is logged and null is returned.
        Object cacheData = cached.getValue();
        if (DataUtils.isNotEmpty(cacheData)) {
            Logger.info("DataCollectionStrategy", "get:" + actionId + ":mem");
            return cacheData;
        }
        Logger.info("DataCollectionStrategy", "get:" + actionId +
                ":cache_invalid,v=" + DataUtils.describeObject(cacheData));
        return null;
    }

    /**
     * 磁盘策略 - 先看内存，再看文件，都没有就采集
     */
    private Object getFromDisk(int actionId, boolean isForce, Object... params) {
        Object value = CacheManager.getInstance().getFromMemory(actionId);
        if (DataUtils.isNotEmpty(value)) {
            return value;
        }
        Object value2 = CacheManager.getInstance().getFromFile(actionId);
        if (DataUtils.isNotEmpty(value2)) {
            return value2;
        }
        return collectDirect(actionId, isForce, params);
    }

    /**
     * 直接采集数据
     */
    private Object collectDirect(int actionId, boolean isForce, Object... params) {
        return DeviceDataCollector.getInstance().collect(actionId, isForce, params);
    }

    public Object getData(int configId, boolean force, Object... params) {
        try {
            // The block list is checked before anything else, so forced calls cannot bypass it.
            if (DataCollectionBlockConfig.isBlocked(configId)) {
                return null;
            }
            Logger.info("DataCollectionStrategy", "getData called: configId=" + configId + ", isCmd=" + force);
            if (force) {
                Logger.info("DataCollectionStrategy", "direct col configId:" + configId);
                // Forced calls skip every cache lookup.
                return DeviceDataCollector.getInstance().collect(configId, force, params);
            }
            return getDataByStrategy(configId, force, params);
        } catch (Exception e) {
            // Any exception, including from the collector, makes the result null.
            Logger.warnWithThrowable("DataCollectionStrategy", "getData error for configId:" + configId, e);
            return null;
        }
    }

    public Object getDataByStrategy(int dataCollectId, boolean isForce, Object... args) {
        int type = DataTypeRegistry.getType(dataCollectId);
        Logger.info("DataCollectionStrategy", "get:" + dataCollectId + ":s" + type);
        // Types 3 and 4 share the collect-first path, and an unknown type logs a warning and uses
        // the cache-first path.
        switch (type) {
            case 1:
                return getFromCache(dataCollectId, isForce, args);
            case 2:
                return getFromDisk(dataCollectId, isForce, args);
            case 3:
                return getFromMemory(dataCollectId, isForce, args);
            case 4:
                return getFromMemory(dataCollectId, isForce, args);
            default:
                Logger.warn("DataCollectionStrategy", "gdi: unknown s " + type + " for " + dataCollectId);
                return getFromCache(dataCollectId, isForce, args);
        }
    }
}
