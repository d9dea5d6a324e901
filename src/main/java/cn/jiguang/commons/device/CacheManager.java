/*
 * Caches values by integer id at three levels: the `memCache` map, a preferences store holding
 * each entry as JSON, and, for some ids, internal files or `ListStore` lists. The getters
 * `getFromMemory`, `getFromSp` and `getFromFile` each check expiry before returning a value, and
 * evict what has expired. Hits from preferences or files are copied back into `memCache`. `put`
 * chooses the storage by the type that `DataTypeRegistry` gives the id; type 2 is handed to a
 * `CacheWriteTask` on the thread pool. For ids 1100 and 1110 the entries carry only timing with a
 * null value, and the data itself lives in `ListStore`.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.DataConfig;
import cn.jiguang.commons.threadpool.ThreadPoolManager;
import cn.jiguang.commons.threadpool.ThreadPoolManager.PoolType;
import cn.jiguang.commons.userconfig.ConfigManager;
import cn.jiguang.commons.util.ListStore;

import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheManager {

    /**
     * Returns the one shared instance, so every caller and `CacheWriteTask` see the same
     * `memCache`.
     */
    public static CacheManager getInstance() {
        return CacheManagerHolder.instance;
    }

    public final CacheValue getEntry(int id) {
        return memCache.get(id);
    }

    /**
     * Returns null on a miss, on an expired entry, or when DataUtils.isNotEmpty rejects
     * the value. It never throws.
     */
    public final Object getFromMemory(int id) {
        try {
            CacheValue entry = memCache.get(id);
            // An expired entry is dropped from memory. For ids 1100 and 1110 its `ListStore` list
            // is dropped too, so stale list data is not served later.
            if (entry == null || !entry.isNotExpired()) {
                if (entry != null && !entry.isNotExpired()) {
                    memCache.remove(id);
                    if (1100 == id || 1110 == id) {
                        ListStore.remove(String.valueOf(id));
                    }
                }
                return null;
            }
            // For ids 1100 and 1110 the memory entry holds a null value and only supplies the
            // expiry, so the data is read from `ListStore`.
            if (1100 == id || 1110 == id) {
                List al = ListStore.getList(id);
                if (DataUtils.isNotEmpty(al)) {
                    Logger.debug("CacheManager", "get:" + id + ":mem");
                    return al;
                }
                return null;
            }
            Object v = entry.getValue();
            if (DataUtils.isNotEmpty(v)) {
                Logger.debug("CacheManager", "get:" + id + ":mem");
                return v;
            }
            return null;
        } catch (Throwable e2) {
            Logger.warn("CacheManager", "mem err:" + id + ":" + e2.getMessage());
            return null;
        }
    }

    /**
     * Reads the entry stored under the decimal id string, for example key "25" for id 25. A
     * missing or expired entry is removed from preferences. A valid entry whose value
     * `DataUtils.isNotEmpty` rejects returns null but stays stored and is not promoted to memory.
     */
    public final Object getFromSp(int id) {
        try {
            String key = String.valueOf(id);
            CacheValue entry = readSpEntry(key);
            if (entry == null || !entry.isNotExpired()) {
                PrefsStore.getInstance().remove(key);
                return null;
            }
            Object value = entry.getValue();
            if (DataUtils.isNotEmpty(value)) {
                // Promoting the whole entry keeps its expiry, so `getFromMemory` can answer later
                // reads until the same moment.
                memCache.put(id, entry);
                Logger.debug("CacheManager", "get:" + id + ":sp");
                return value;
            }
            return null;
        } catch (Throwable e2) {
            Logger.warn("CacheManager", "sp err:" + id + ":" + e2.getMessage());
            return null;
        }
    }

    /**
     * For ids 1100 and 1110, the timing metadata in preferences decides whether the `ListStore`
     * list may be used. Every other id goes through `loadFromFile`. Failures are logged and give
     * null.
     */
    public final Object getFromFile(int id) {
        Object value = null;
        try {
            String key;
            CacheValue entry;
            if (id == 1100 || id == 1110) {
                key = String.valueOf(id);
                entry = readSpEntry(key);
                if (entry == null || !entry.isNotExpired()) {
                    Logger.warn("CacheManager", "al expired:" + id);
                    ListStore.remove(key);
                    value = null;
                } else {
                    List al = ListStore.getList(id);
                    if (al == null || al.isEmpty()) {
                        Logger.warn("CacheManager", "c:" + id + ", al=" + (al == null ? "null" : "empty"));
                        value = null;
                    } else {
                        // The memory entry is refreshed with a null value and the stored times,
                        // matching how `getFromMemory` reads these ids from `ListStore`.
                        CacheValue existing = memCache.get(id);
                        if (existing != null) {
                            existing.set(null, entry.expiredTime, entry.cacheTime);
                        } else {
                            memCache.put(id, new CacheValue(null, entry.expiredTime, entry.cacheTime));
                        }
                        Logger.debug("CacheManager", "al valid:" + id + ":" + al.size());
                        value = al;
                    }
                }
            } else {
                value = loadFromFile(id);
            }
            if (value != null) {
                Logger.debug("CacheManager", "get:" + id + ":file");
            } else {
                Logger.debug("CacheManager", "miss:" + id + ":file");
            }
            return value;
        } catch (Throwable e2) {
            Logger.warn("CacheManager", "file err:" + id + ":" + e2.getMessage());
            return null;
        }
    }

    /**
     * Reads the file text first and returns null on empty text without looking at the metadata.
     * Otherwise the metadata in preferences decides expiry. An expired or missing entry deletes
     * both the file and the preferences key, so neither is left behind.
     */
    private Object loadFromFile(int id) {
        try {
            String key = FileUtils.getCacheFileName(id);
            String content = FileUtils.readInternalText(key);
            if (TextUtils.isEmpty(content)) {
                Logger.debug("CacheManager", "file empty:" + id);
                return null;
            }
            CacheValue entry = readSpEntry(String.valueOf(id));
            if (entry == null || !entry.isNotExpired()) {
                FileUtils.deleteInternalFile(key);
                PrefsStore.getInstance().remove(String.valueOf(id));
                Logger.debug("CacheManager", "file expired:" + id);
                return null;
            }
            CacheValue existing = memCache.get(id);
            if (existing != null) {
                // The memory entry takes the file text together with the stored expiry and cache
                // time.
                existing.set(content, entry.expiredTime, entry.cacheTime);
            } else {
                memCache.put(id, new CacheValue(content, entry.expiredTime, entry.cacheTime));
            }
            Logger.debug("CacheManager", "file valid:" + id);
            return content;
        } catch (Throwable e2) {
            Logger.warn("CacheManager", "file cache err:" + id + ":" + e2.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the key is absent, the stored string is empty, or parsing the JSON fails.
     */
    private static CacheValue readSpEntry(String key) {
        try {
            String json = PrefsStore.getInstance().getString(key, null);
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return CacheValue.fromJson(json);
        } catch (Throwable e2) {
            Logger.warn("CacheManager", "read sp err:" + key + ":" + e2.getMessage());
            return null;
        }
    }

    /**
     * Gets one timestamp and the period for the id. That period is the configured expiry, or
     * `store.ttl` when there is no usable config. Types 0, 1 and any unknown type are written to
     * preferences and memory synchronously.
     */
    public final void put(int id, Object value) {
        try {
            long now = System.currentTimeMillis();
            int type = DataTypeRegistry.getType(id);
            long period = getPeriod(id, store.ttl);
            if (type == 0) {
                updateSpAndMemory(id, value, period, now);
                return;
            }
            // For the list ids with type 2, the timing is written at once to memory and
            // preferences. The expiry is then known before the background task runs.
            if ((id == 1100 || id == 1110) && type == 2) {
                CacheValue entry = memCache.get(id);
                if (entry != null) {
                    entry.set(null, period, now);
                } else {
                    memCache.put(id, new CacheValue(null, period, now));
                }
                PrefsStore.getInstance().putString(String.valueOf(id),
                    new CacheValue(null, period, now).toJsonWithoutValue());
            }
            // the type decides the storage: sp + memory, file written in the background, or memory only
            switch (type) {
                case 1:
                    updateSpAndMemory(id, value, period, now);
                    return;
                // Type 2 is written off the calling thread. If the pool rejects the task, only a
                // warning is logged; nothing else is written apart from the list-id metadata
                // above.
                case 2:
                    try {
                        CacheWriteTask task = new CacheWriteTask();
                        task.set(id, value, period, now);
                        if (!ThreadPoolManager.getInstance().execute(task, PoolType.DEVICE_INFO)) {
                            Logger.warn("CacheManager", "set bulk submit failed: cid=" + id);
                            return;
                        }
                        return;
                    } catch (Throwable e2) {
                        Logger.warn("CacheManager", "set bulk err: cid=" + id + ":" + e2.getMessage());
                        return;
                    }
                // Types 3 and 4 live only in `memCache`, so they do not survive a process restart.
                case 3:
                    updateMemory(id, value, period, now);
                    return;
                case 4:
                    updateMemory(id, value, period, now);
                    return;
                default:
                    updateSpAndMemory(id, value, period, now);
                    return;
            }
        } catch (Throwable e22) {
            Logger.warn("CacheManager", "update cache err:" + id + ":" + e22.getMessage());
        }
    }

    /**
     * Updates an existing entry in place, so holders of that object see the new value. The full
     * entry, value included, is then written to preferences as JSON.
     */
    private void updateSpAndMemory(int id, Object value, long period, long updateTime) {
        try {
            CacheValue entry = memCache.get(id);
            if (entry != null) {
                entry.set(value, period, updateTime);
            } else {
                entry = new CacheValue(value, period, updateTime);
                memCache.put(id, entry);
            }
            if (entry != null) {
                PrefsStore.getInstance().putString(String.valueOf(id), entry.toJson());
            }
        } catch (Throwable e2) {
            Logger.warn("CacheManager", "sp+mem update err:" + id + ":" + e2.getMessage());
        }
    }

    /**
     * Writes to memory only, creating the entry if it is absent.
     */
    private void updateMemory(int id, Object value, long period, long updateTime) {
        try {
            CacheValue entry = memCache.get(id);
            if (entry != null) {
                entry.set(value, period, updateTime);
            } else {
                memCache.put(id, new CacheValue(value, period, updateTime));
            }
        } catch (Throwable e2) {
            Logger.warn("CacheManager", "mem update err:" + id + ":" + e2.getMessage());
        }
    }

    /**
     * A missing config, a negative expiry or any error gives `defaultValue`. Zero is passed
     * through as a real period. Example: a config expiry of -1 gives `store.ttl`, while 3600000
     * gives 3600000.
     */
    private static long getPeriod(int id, long defaultValue) {
        try {
            DataConfig cfg = ConfigManager.getInstance().getConfig(id);
            if (cfg == null) {
                return defaultValue;
            }
            long period = cfg.getExpiredTime();
            if (period < 0) {
                return defaultValue;
            }
            return period;
        } catch (Throwable e2) {
            Logger.debug("CacheManager", "exp err:" + id, e2);
            return defaultValue;
        }
    }

    /**
     * Keyed by id. It is package-private so `CacheWriteTask` can update it from a pool thread, and
     * a `ConcurrentHashMap` allows those concurrent calls.
     */
    final ConcurrentHashMap<Integer, CacheValue> memCache = new ConcurrentHashMap<>();
    /**
     * Supplies the default `ttl` used when an id has no usable expiry config.
     */
    private cn.jiguang.commons.cache.CacheManager.CacheConfig store = new cn.jiguang.commons.cache.CacheManager.CacheConfig();

    private CacheManager() {
    }

    /**
     * The holder class is initialised on the first `getInstance` call, and the JVM's
     * class-initialisation locking creates exactly one instance.
     */
    private static final class CacheManagerHolder {
        static final CacheManager instance = new CacheManager();
    }
}
