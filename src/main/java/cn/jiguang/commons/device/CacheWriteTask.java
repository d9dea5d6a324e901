/*
 * Writes one type-2 cache value on a pool thread. It refreshes the memory entry with a null value
 * and the given timing. For ids other than 1100 and 1110 it writes the value's text to an internal
 * file. It then stores the metadata JSON, without the value, in preferences, which `loadFromFile`
 * later uses for expiry.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;

final class CacheWriteTask implements Runnable {

    private int id;
    private Object value;
    private long period;
    private long updateTime;

    /**
     * Must be called before the task is submitted; `run` reads these fields.
     */
    final synchronized void set(int id, Object value, long p, long t) {
        this.id = id;
        this.value = value;
        period = p;
        updateTime = t;
    }

    @Override
    public final void run() {
        CacheManager mgr = CacheManager.getInstance();
        CacheValue entry;
        try {
            entry = mgr.memCache.get(id);
            if (entry != null) {
                // Memory keeps only timing here. The value itself goes to the file, or to
                // `ListStore` for the list ids.
                entry.set(null, period, updateTime);
            } else {
                entry = new CacheValue(null, period, updateTime);
                mgr.memCache.put(id, entry);
            }
            if (id != 1100 && id != 1110) {
                try {
                    String fileKey = FileUtils.getCacheFileName(id);
                    // `String.valueOf` turns a null value into the text "null".
                    String content = String.valueOf(value);
                    if (FileUtils.writeInternalText(fileKey, content)) {
                        if (entry != null) {
                            PrefsStore.getInstance().putString(String.valueOf(id), entry.toJsonWithoutValue());
                            Logger.debug("CacheManager", "file saved:" + id);
                        }
                    } else {
                        Logger.warn("CacheManager", "file save failed:" + id);
                    }
                } catch (Throwable e) {
                    Logger.warn("CacheManager", "file save err:" + id + ":" + e.getMessage());
                }
            }
            // This runs whether or not the file write succeeded. For ids 1100 and 1110 it is the
            // only preferences write in this task.
            if (entry != null) {
                PrefsStore.getInstance().putString(String.valueOf(id), entry.toJsonWithoutValue());
            }
        } catch (Throwable e2) {
            // If anything outside the inner file block throws, memory still gets the timing, so
            // later expiry checks have something to compare against.
            try {
                entry = mgr.memCache.get(id);
                if (entry != null) {
                    entry.set(null, period, updateTime);
                } else {
                    mgr.memCache.put(id, new CacheValue(null, period, updateTime));
                }
            } catch (Throwable e22) {
                Logger.warn("CacheManager", "fallback mem update err:" + id + ":" + e22.getMessage());
            }
        }
    }
}
