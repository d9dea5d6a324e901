/*
 * Validates action ids against DataTypeRegistry and hands each request to one shared
 * DataCollectionStrategy, which honours the block list and picks a cache or collection path by the
 * id's type. The batch methods loop over ids and call the single-id getData for each one, and the
 * typed accessors convert the Object it returns. Failures are caught and turned into null, a
 * default value, or an id missing from a batch result.
 */
package cn.jiguang.commons.datacollect;

import cn.jiguang.commons.device.DataTypeRegistry;
import cn.jiguang.commons.log.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据管理器 - 单例
 */
public class DataManager {
    /**
     * DataCollectionStrategy has no fields, so this one instance serves every caller.
     */
    private final DataCollectionStrategy strategy;

    private DataManager() {
        this.strategy = new DataCollectionStrategy();
    }

    // ==================== 单例入口 ====================

    private abstract static class InstanceHolder {
        /**
         * Built when getInstance first touches InstanceHolder, and JVM class initialization runs
         * this only once, even across threads.
         */
        private static final DataManager INSTANCE = new DataManager();
    }

    public static DataManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // ==================== 私有工具方法 ====================

    private boolean isValidConfigId(Integer configId) {
        // A null id, an id unknown to DataTypeRegistry, and an exception from the lookup all count as
        // invalid.
        try {
            if (configId == null) {
                Logger.warn("DataManager", "gd: null configId");
                return false;
            }
            if (DataTypeRegistry.isSupported(configId)) {
                return true;
            }
            Logger.warn("DataManager", "gd:" + configId + " not found");
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // ==================== 批量数据采集 ====================

    public Map getDataBatch(Set configIds) {
        if (configIds == null || configIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Ids that fail validation or throw are left out of the result. A valid id whose
        // collection yields null is still stored, with a null value.
        Map result = new HashMap(configIds.size());
        Iterator iterator = configIds.iterator();
        while (iterator.hasNext()) {

            // A non-Integer element throws ClassCastException before either try block is entered,
            // so it aborts the whole batch. A null element passes the cast, fails validation and
            // is skipped.
            Integer curId = (Integer) iterator.next();
            try {
                if (isValidConfigId(curId)) {
                    try {
                        // Unboxes the id and uses force=false, so each id goes through its type's
                        // cache strategy. getData checks the id again.
                        Object data = getData(curId);
                        result.put(curId, data);
                    } catch (Throwable e) {
                        Logger.error("DataManager", "error getting data for actionid " + curId + ":" + e.getMessage());
                    }
                }
            } catch (Exception e2) {
                Logger.error("DataManager", "error validating actionid " + curId + " in batch getdata:" + e2.getMessage());
            }
        }
        return result;
    }

    /**
     * Keys are Integer action ids and values are force flags; a null flag counts as false. Key
     * type and result rules are the same as in getDataBatch.
     */
    public Map getDataBatchMap(Map configIds) {
        if (configIds == null || configIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map result = new HashMap(configIds.size());
        Iterator iterator = configIds.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry curEntry = (Map.Entry) iterator.next();
            Integer actionId = (Integer) curEntry.getKey();
            // As with the key, a value that is not a Boolean throws here and ends the whole map
            // call.
            Boolean forceFlag = (Boolean) curEntry.getValue();
            try {
                if (isValidConfigId(actionId)) {
                    try {

                        // For example, an entry (5, null) collects with force=false through the
                        // caches, while (5, TRUE) goes straight to the collector.
                        result.put(actionId, getData(actionId, forceFlag != null && forceFlag));
                    } catch (Throwable e) {
                        Logger.error("DataManager", "error getting data for actionid " + actionId + ":" + e.getMessage());
                    }
                }
            } catch (Exception e2) {
                Logger.error("DataManager", "error validating actionid " + actionId + " in map getdata:" + e2.getMessage());
            }
        }
        return result;
    }

    // ==================== 单个数据采集 ====================

    public Object getData(int actionId) {
        return getData(actionId, false);
    }

    /**
     * Invalid ids return null, the same as a failed or blocked collection.
     */
    public Object getData(int actionId, boolean force) {
        if (!isValidConfigId(actionId)) {
            return null;
        }
        // The flag only adds a log line here. In the strategy, force skips every cache level, but
        // a blocked id still returns null.
        if (force) {
            Logger.info("DataManager", "cmd:" + actionId);
        }
        // No extra params are passed, so the collector gets an empty varargs array.
        return strategy.getData(actionId, force);
    }

    // ==================== 类型安全的数据采集 ====================

    public String getString(int actionId) {
        return getString(actionId, false);
    }

    /**
     * Non-String data is converted with toString. Null stays null.
     */
    public String getString(int actionId, boolean force) {
        try {
            Object data = getData(actionId, force);
            // For example, an Integer 42 becomes "42".
            return data == null ? null : data instanceof String ? (String) data : data.toString();
        } catch (Exception e) {
            Logger.warn("DataManager", "cast str err:" + actionId + ":" + e.getMessage());
            return null;
        }
    }

    public List getList(int actionId) {
        return getList(actionId, false);
    }

    /**
     * Data that is not a List returns null, the same as no data.
     */
    public List getList(int actionId, boolean force) {
        try {
            Object data = getData(actionId, force);
            // A value of another type is dropped without a log line, unlike the catch path below.
            return data instanceof List ? (List) data : null;
        } catch (Exception e) {
            Logger.warn("DataManager", "cast list err:" + actionId + ":" + e.getMessage());
            return null;
        }
    }

    /**
     * Other Number types are narrowed with intValue, so 3.9 becomes 3 and an out-of-range Long
     * wraps. Unparsable text such as "abc", null and other types all return defaultVal.
     */
    public int getInt(int actionId, boolean force, int defaultVal) {
        try {
            Object data = getData(actionId, force);
            if (data instanceof Integer) {
                return (Integer) data;
            }
            if (data instanceof Number) {
                return ((Number) data).intValue();
            }
            if (data instanceof String) {
                // Text such as " 7", with a space, throws NumberFormatException and falls through
                // to the catch, which returns defaultVal.
                return Integer.parseInt((String) data);
            }
            return defaultVal;
        } catch (Exception e) {
            Logger.warn("DataManager", "cast int err:" + actionId + ":" + e.getMessage());
            return defaultVal;
        }
    }

    /**
     * A type mismatch returns null instead of throwing.
     */
    public <T> T getTyped(Class<T> clazz, int actionId, boolean force) {
        try {
            Object data = getData(actionId, force);
            // A primitive class such as int.class never matches a boxed value, so it always yields
            // null.
            return data == null ? null : clazz.isInstance(data) ? clazz.cast(data) : null;
        } catch (Exception e) {
            Logger.warn("DataManager", "cast " + clazz.getSimpleName() + " err:" + actionId + ":" + e.getMessage());
            return null;
        }
    }
}
