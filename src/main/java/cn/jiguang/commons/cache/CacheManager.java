/*
 * Keeps cached data per integer ID in an in-memory map of CacheValue entries and mirrors it into a
 * preferences store and, for save type 2, into an internal file. Writes enter through updateCache,
 * which takes a save type from DataTypeRegistry and an expiry from ConfigManager, then putByType
 * sends the data to memory only (types 3 and 4), to memory plus preferences (other types), or to a
 * pooled BulkUpdateTask that writes the file. The three getters read memory, preferences and file
 * in turn, and the preferences and file readers put any valid value they find back into the map.
 * For IDs 1100 and 1110 the data lives in ListStore, and only its timing is kept here.
 */
package cn.jiguang.commons.cache;

import android.text.TextUtils;

import cn.jiguang.commons.device.DataUtils;
import cn.jiguang.commons.device.FileUtils;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.CacheValue;
import cn.jiguang.commons.model.DataConfig;
import cn.jiguang.commons.threadpool.ThreadPoolManager;
import cn.jiguang.commons.device.DataTypeRegistry;
import cn.jiguang.commons.userconfig.ConfigManager;
import cn.jiguang.commons.util.ListStore;
import cn.jiguang.commons.device.PrefsStore;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 统一缓存管理器
 *
 * 缓存管理核心
 * 分层缓存策略：内存→SharedPreferences→文件
 *
 * 功能职责：
 * 1. 协调调度内存、SharedPreferences、文件缓存
 * 2. 管理缓存生命周期（读取、写入、更新、过期）
 * 3. 提供数据持久化和序列化能力
 *
 * 缓存ID 1100 和 1110 为列表类缓存，数据由ListStore保存。
 */
public class CacheManager {

    /**
     * 内存缓存：最快的访问速度
     */
    private final ConcurrentHashMap<Integer, CacheValue> cacheMap;

    /**
     * 缓存配置：控制缓存行为
     */
    private CacheConfig defaultConfig = new CacheConfig();

    /**
     * 缓存配置类
     * 用于配置缓存的大小、持久化和过期策略
     */
    public static class CacheConfig {
        /** 最大缓存项数（最大100项） */
        public final int maxCount;
        /** 是否持久化 */
        public final boolean persistent;
        /** 生存时间（毫秒），默认72小时 */
        public final long ttl;

        /** 默认构造函数：60项，持久化，72小时过期 */
        public CacheConfig() {
            // 72 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in an int, so the int product
            // does not overflow before it widens to long.
            this(60, true, 72 * 60 * 60 * 1000);
        }

        public CacheConfig(int maxCount, boolean persistent, long ttl) {
            // Caps the count at 100, so 150 becomes 100 and 60 stays 60; there is no lower bound,
            // so zero or negative values pass through unchanged.
            this.maxCount = Math.min(maxCount, 100);
            this.persistent = persistent;
            this.ttl = ttl;
        }
    }

    /**
     * 单例持有者
     */
    private abstract static class InstanceHolder {
        /**
         * The holder class is initialised on the first getInstance call, and the JVM's class
         * initialisation creates exactly one instance even when threads race.
         */
        private static final CacheManager INSTANCE = new CacheManager();
    }

    /**
     * 获取单例实例
     */
    public static CacheManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 私有构造函数
     * 确保单例模式
     */
    private CacheManager() {
        // The map is shared by the caller threads and the pool threads that run BulkUpdateTask.
        this.cacheMap = new ConcurrentHashMap<>();
    }

    /**
     * 批量更新任务
     *
     * 职责：异步更新缓存的所有层（内存、SharedPreferences、文件）
     */
    private static class BulkUpdateTask implements Runnable {
        /** 缓存ID */
        private int cacheId;
        /** 缓存值 */
        private Object value;
        /** 过期时间 */
        private long expireTime;
        /** 缓存时间戳 */
        private long cacheTime;

        /**
         * submitBulk calls this once before handing the task to the pool; run reads these fields
         * later on a pool thread.
         */
        synchronized void set(int cacheId, Object value, long expireTime, long cacheTime) {
            this.cacheId = cacheId;
            this.value = value;
            this.expireTime = expireTime;
            this.cacheTime = cacheTime;
        }

        @Override
        public void run() {
            // The nested class is static, so it reaches the map through the singleton rather than
            // an outer reference.
            CacheManager manager = CacheManager.getInstance();

            try {
                CacheValue existingValue = manager.cacheMap.get(cacheId);

                // The memory entry gets a null value and only the new timing, so for type-2 data
                // memory tracks freshness while the data itself goes to the file.
                if (existingValue != null) {
                    existingValue.update(null, expireTime, cacheTime);
                } else {
                    existingValue = new CacheValue(null, expireTime, cacheTime);
                    manager.cacheMap.put(cacheId, existingValue);
                }

                // List IDs skip the file because their content is held in ListStore.
                if (cacheId != 1100 && cacheId != 1110) {
                    // String.valueOf turns a null value into the text "null", and saveToFile also
                    // writes the metadata to preferences when the file write succeeds.
                    manager.saveToFile(cacheId, String.valueOf(value), existingValue);
                }

                // This write runs whether or not the file write succeeded, and for list IDs it is
                // the only metadata write in this task.
                PrefsStore.getInstance().putString(
                        String.valueOf(cacheId),
                        existingValue.toJsonWithoutValue());

            } catch (Exception e) {
                // If any step above throws, only the memory timing is refreshed, so the map still
                // reflects the update even when the file or preferences write failed.
                try {
                    CacheValue existingValue = manager.cacheMap.get(cacheId);
                    if (existingValue != null) {
                        existingValue.update(null, expireTime, cacheTime);
                    } else {
                        existingValue = new CacheValue(null, expireTime, cacheTime);
                        manager.cacheMap.put(cacheId, existingValue);
                    }
                } catch (Throwable te) {
                    Logger.warn("CacheManager", "fallback mem update err:" + cacheId + ":" + te.getMessage());
                }
            }
        }
    }

    /**
     * 更新缓存
     */
    public void updateCache(int cacheId, Object value) {
        try {
            // One timestamp serves as the cache time for every layer written in this call.
            long currentTime = System.currentTimeMillis();
            int saveType = DataTypeRegistry.getType(cacheId);
            // Falls back to the 72-hour default TTL when ConfigManager has no usable expiry.
            long expireTime = getConfigExpireTime(cacheId, defaultConfig.ttl);

            // Type 0 is handled here and returns early, so it never reaches the list-ID branch
            // below.
            if (saveType == 0) {
                updateMemoryAndPrefs(cacheId, value, expireTime, currentTime);
                return;
            }

            // For list IDs of type 2, the timing is stored in memory and preferences
            // synchronously, and submitBulk below then repeats the same writes on a pool thread.
            if ((cacheId == 1100 ||
                    cacheId == 1110)
                    && saveType == 2) {
                CacheValue st = cacheMap.get(cacheId);
                if (st != null) {
                    st.update(null, expireTime, currentTime);
                } else {
                    cacheMap.put(cacheId, new CacheValue(null, expireTime, currentTime));
                }
                PrefsStore.getInstance().putString(
                        String.valueOf(cacheId),
                        new CacheValue(null, expireTime, currentTime).toJsonWithoutValue());
            }

            // Type 2 list IDs also reach this call, so their background task runs as well.
            putByType(cacheId, value, saveType, expireTime, currentTime);

        } catch (Exception e) {
            // Failures are only logged, so callers get no signal that nothing was stored.
            Logger.warn("CacheManager", "update cache err:" + cacheId + ":" + e.getMessage());
        }
    }

    /**
     * 根据缓存类型分发存储
     * 2：异步写文件；3、4：仅内存；其他：内存和SharedPreferences
     */
    public void putByType(int cacheId, Object value, int saveType, long expireTime, long currentTime) {
        switch (saveType) {
            case 2:
                submitBulk(cacheId, value, expireTime, currentTime);
                break;
            case 3:
            case 4:
                updateMemory(cacheId, value, expireTime, currentTime);
                break;
            default:
                updateMemoryAndPrefs(cacheId, value, expireTime, currentTime);
                break;
        }
    }

    /**
     * 提交批量文件写入任务到线程池
     */
    private void submitBulk(int cacheId, Object value, long expireTime, long currentTime) {
        try {
            BulkUpdateTask task = new BulkUpdateTask();
            task.set(cacheId, value, expireTime, currentTime);

            // If the pool rejects the task, nothing is stored in any layer for this update, not
            // even in memory.
            if (!ThreadPoolManager.getInstance().execute(task, ThreadPoolManager.PoolType.DEVICE_INFO)) {
                Logger.warn("CacheManager", "set bulk submit failed: cid=" + cacheId);
            }
        } catch (Exception e) {
            Logger.warn("CacheManager", "set bulk err: cid=" + cacheId + ":" + e.getMessage());
        }
    }

    /**
     * 更新内存和SharedPreferences缓存
     */
    private void updateMemoryAndPrefs(int cacheId, Object value, long expireTime, long currentTime) {
        try {
            // An existing entry is updated in place, so references previously handed out by
            // getCacheValue see the new data.
            CacheValue st = cacheMap.get(cacheId);
            if (st != null) {
                st.update(value, expireTime, currentTime);
            } else {
                st = new CacheValue(value, expireTime, currentTime);
                cacheMap.put(cacheId, st);
            }

            // The full JSON, value included, goes under the decimal ID as key; for example ID 42
            // is stored under "42".
            PrefsStore.getInstance().putString(String.valueOf(cacheId), st.toJson());
        } catch (Exception e) {
            Logger.warn("CacheManager", "sp+mem update err:" + cacheId + ":" + e.getMessage());
        }
    }

    /**
     * 仅更新内存缓存
     */
    private void updateMemory(int cacheId, Object value, long expireTime, long currentTime) {
        // Types 3 and 4 exist only in memory, so they are lost when the process ends.
        try {
            CacheValue st = cacheMap.get(cacheId);
            if (st != null) {
                st.update(value, expireTime, currentTime);
            } else {
                st = new CacheValue(value, expireTime, currentTime);
                cacheMap.put(cacheId, st);
            }
        } catch (Exception e) {
            Logger.warn("CacheManager", "mem update err:" + cacheId + ":" + e.getMessage());
        }
    }

    /**
     * 列表类缓存的加载入口，当前始终返回null
     */
    private Object loadFromDatabase(int cacheId) {
        // Because this returns null, getFromFile always logs a miss for IDs 1100 and 1110.
        return null;
    }

    /**
     * 从文件缓存加载
     *
     * 混合模式：文件保存实际数据，SharedPreferences保存元数据（过期时间）
     *
     * 流程：
     * 1. 验证文件内容非空
     * 2. 验证SharedPreferences中的过期时间，确保缓存仍然有效
     * 3. 有效则更新内存缓存（cacheMap）并返回
     * 4. 无效则清理文件和SP
     */
    private Object loadFromFile(int cacheId) {
        try {
            String fileName = FileUtils.getCacheFileName(cacheId);
            String fileContent = FileUtils.readInternalText(fileName);

            // A missing or empty file returns null and leaves the preferences metadata in place.
            if (TextUtils.isEmpty(fileContent)) {
                Logger.info("CacheManager", "file empty:" + cacheId);
                return null;
            }

            CacheValue st = readFromPrefs(String.valueOf(cacheId));
            // Missing, unreadable or expired metadata deletes both the file and its preferences
            // entry, so the next read misses cleanly.
            if (st == null || !st.isValid()) {
                FileUtils.deleteInternalFile(fileName);
                PrefsStore.getInstance().remove(String.valueOf(cacheId));
                Logger.info("CacheManager", "file expired:" + cacheId);
                return null;
            }

            CacheValue memSt = cacheMap.get(cacheId);
            if (memSt != null) {
                // The memory entry takes the file text plus the stored timing, so a later
                // getFromMemory can return the text without another file read.
                memSt.update(fileContent, st.expiredTime, st.cacheTime);
            } else {
                cacheMap.put(cacheId, new CacheValue(fileContent, st.expiredTime, st.cacheTime));
            }

            Logger.info("CacheManager", "file valid:" + cacheId);
            return fileContent;
        } catch (Throwable e) {
            Logger.warn("CacheManager", "file cache err:" + cacheId + ":" + e.getMessage());
        }

        return null;
    }

    /**
     * 获取配置中的过期时间
     */
    private long getConfigExpireTime(int cacheId, long defaultExpire) {
        try {
            ConfigManager configManager = ConfigManager.getInstance();
            DataConfig dataConfig = configManager.getConfig(cacheId);

            if (dataConfig != null) {
                long configExpire = dataConfig.getExpiredTime();
                // Only a negative configured value falls back: config -1 gives 259,200,000, while
                // config 0 is kept and CacheValue.isValid then treats the entry as never expiring.
                return configExpire >= 0 ? configExpire : defaultExpire;
            }
        } catch (Exception e) {
            Logger.warnWithThrowable("CacheManager", "exp err:" + cacheId, e);
        }

        return defaultExpire;
    }

    /**
     * 从SharedPreferences读取缓存值
     */
    private CacheValue readFromPrefs(String key) {
        try {
            PrefsStore preferences = PrefsStore.getInstance();
            String jsonStr = preferences.getString(key, null);
            if (!TextUtils.isEmpty(jsonStr)) {
                // fromJson returns null on malformed JSON, and the catch covers other failures, so
                // callers see null for missing or unreadable entries.
                return CacheValue.fromJson(jsonStr);
            }
        } catch (Exception e) {
            // 解析失败返回null
        }
        return null;
    }

    /**
     * 获取缓存值对象
     */
    public CacheValue getCacheValue(int cacheId) {
        // Returns the live map entry rather than a copy, so changes to it change the cache.
        return cacheMap.get(cacheId);
    }

    /**
     * 第一层：从内存缓存获取数据
     *
     * 验证逻辑：
     * 1. cacheMap存且值有效 → 直接返回
     * 2. 值无效 → 返回null
     * 3. 已过期 → 删除并返回null
     */
    public Object getFromMemory(int cacheId) {
        try {
            CacheValue st = cacheMap.get(cacheId);
            if (st != null && st.isValid()) {

                // For list IDs a valid entry only vouches for freshness, and the data itself is
                // fetched from ListStore.
                if (1100 == cacheId ||
                        1110 == cacheId) {
                    List memList = ListStore.getList(cacheId);

                    if (DataUtils.isNotEmpty(memList)) {
                        Logger.info("CacheManager", "get:" + cacheId + ":mem");
                        return memList;
                    }
                } else {
                    Object memoryValue = st.getValue();

                    if (DataUtils.isNotEmpty(memoryValue)) {
                        Logger.info("CacheManager", "get:" + cacheId + ":mem");
                        return memoryValue;
                    }
                }
            } else if (st != null && !st.isValid()) {
                // An expired entry is dropped from memory, and for list IDs from ListStore, but
                // its preferences entry and file are left for the other layers to judge.
                cacheMap.remove(cacheId);
                if (1100 == cacheId || 1110 == cacheId) {
                    ListStore.remove(String.valueOf(cacheId));
                }
            }
        } catch (Exception e) {
            Logger.warn("CacheManager", "mem err:" + cacheId + ":" + e.getMessage());
        }
        return null;
    }

    /**
     * 第二层：从SharedPreferences获取数据
     *
     * 流程：
     * 1. 直接返回有效的缓存数据
     * 2. 验证数据有效性
     * 3. 同步更新内存缓存
     * 4. 缺失或过期则清理SP
     *
     * 注意：仅有效的值才更新内存缓存
     */
    public Object getFromPrefs(int cacheId) {
        try {
            CacheValue st = readFromPrefs(String.valueOf(cacheId));
            if (st != null && st.isValid()) {
                Object value = st.getValue();

                if (DataUtils.isNotEmpty(value)) {
                    // The parsed entry replaces any map entry, so memory picks up the value and
                    // timing stored in preferences.
                    cacheMap.put(cacheId, st);
                    Logger.info("CacheManager", "get:" + cacheId + ":sp");
                    return value;
                }
            } else {
                // Runs when the entry is missing, unparsable or expired, so this removes the
                // metadata that loadFromFile would otherwise read for the same ID.
                PrefsStore.getInstance().remove(String.valueOf(cacheId));
            }
        } catch (Exception e) {
            Logger.warn("CacheManager", "sp err:" + cacheId + ":" + e.getMessage());
        }
        return null;
    }

    /**
     * 第三层：从文件获取数据
     *
     * 流程：
     * 1. 列表类缓存(1100/1110)：通过loadFromDatabase加载
     * 2. 其他数据：从文件加载
     * 3. 记录命中/未命中日志
     */
    public Object getFromFile(int cacheId) {
        try {
            Object fileData;
            if (cacheId == 1100 || cacheId == 1110) {
                fileData = loadFromDatabase(cacheId);
            } else {
                fileData = loadFromFile(cacheId);
            }

            if (fileData != null) {
                Logger.info("CacheManager", "file hit:" + cacheId);
                return fileData;
            }
            Logger.info("CacheManager", "file miss:" + cacheId);
            return null;
        } catch (Exception e) {
            Logger.warn("CacheManager", "file err:" + cacheId + ":" + e.getMessage());
            return null;
        }
    }

    /**
     * 保存缓存到文件
     *
     * 流程：
     * 1. 调用FileUtils写入文件
     * 2. 写入成功后保存文件元数据到SharedPreferences
     */
    public void saveToFile(int cacheId, String value, CacheValue meta) {
        try {
            String fileName = FileUtils.getCacheFileName(cacheId);
            // The preferences metadata is written only if this write reports success.
            boolean ok = FileUtils.writeInternalText(fileName, value);
            if (ok) {
                if (meta != null) {
                    String key = String.valueOf(cacheId);
                    // The metadata form writes an empty value, so preferences holds only the
                    // timing, and loadFromFile later pairs it with the file text.
                    PrefsStore.getInstance().putString(key, meta.toJsonWithoutValue());
                    Logger.info("CacheManager", "file saved:" + cacheId);
                }
            } else {
                Logger.warn("CacheManager", "file save failed:" + cacheId);
            }
        } catch (Exception e) {
            Logger.warn("CacheManager", "file save err:" + cacheId + ":" + e.getMessage());
        }
    }
}
